Hello ${name}, welcome.
