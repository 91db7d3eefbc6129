Default for ${name}.
