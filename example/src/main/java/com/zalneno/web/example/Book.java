/*
 * Mutable bean bound to the book collection. The id field is the document key, and a no-argument
 * constructor sits beside the title and year one.
 */
package com.zalneno.web.example;

import com.zalneno.web.common.db.nosql.mongo.annotation.Collection;
import com.zalneno.web.common.db.nosql.mongo.annotation.Id;

/**
 * The entity the example stores in MongoDB and indexes in Elasticsearch.
 */
@Collection("book")
public class Book {

	/**
	 * Stays null after the two-argument constructor until setId is called.
	 */
	@Id
	private String id;
	private String title;
	private int year;

	public Book() {
	}

	public Book(String title, int year) {
		this.title = title;
		this.year = year;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}
}
