/*
 * Starts the Mongo, Elasticsearch and mail servers, then loads example-context.xml and exercises
 * each library once. It inserts two books through BookDao and selects them sorted by year
 * ascending, then indexes them in Elasticsearch and searches sorted descending. Finally it mails
 * the book count through manager 1 and lists the manager's inbox. Each result is printed as JSON
 * wrapped in a successful ResponseResultVo.
 */
package com.zalneno.web.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.zalneno.web.common.action.ResponseResultVo;
import com.zalneno.web.common.db.nosql.mongo.MongoQuery;
import com.zalneno.web.common.search.elasticsearch.ESQuery2;
import com.zalneno.web.common.search.elasticsearch.ESSession;
import com.zalneno.web.common.util.json.JsonHandler;
import com.zalneno.web.email.EMailUtil;
import com.zalneno.web.stubs.StubServers;

/**
 * Uses the libraries as an application would: the Spring context declares the nosql and search
 * beans; the stand-in servers of stubs/servers are started first, on 127.0.0.1.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		StubServers.startMongo();
		StubServers.startElasticsearch();
		// The mail server must be up before EMailUtil sends and reads below.
		StubServers.startMail();

		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example-context.xml")) {
			List<Book> books = Arrays.asList(new Book("Walden", 1854), new Book("Moby-Dick", 1851));

			// The DAO is taken from the context, which wires its implementation; Book has no id
			// set before insertAll.
			BookDao dao = context.getBean(BookDao.class);
			dao.insertAll(books);
			print("mongodb", dao.select(MongoQuery.select().from(Book.class).limit(1, 10).asc("year").done()));

			ESSession session = context.getBean(ESSession.class);
			for (Book book : books) {
				session.insert(book, true);
			}
			// wait past the index's refresh interval before searching
			Thread.sleep(1500);
			print("elasticsearch", session.selectList(ESQuery2.select().from(Book.class).limit(1, 10).desc("year").done()));

			String manager = "manager@mail.example";
			// Manager 1 sends to its own address, so the listing below reads back the mail just
			// sent.
			EMailUtil.sendEmail("1", Collections.singletonList(manager), null, null, "Books",
					books.size() + " books stored", null);
			// The login is the address and the password is manager, matching the manager account.
			print("mail", EMailUtil.getAllEMail(manager, "manager"));
		}
		System.exit(0);
	}

	private static void print(String what, Object result) {
		System.out.println(what + ": " + JsonHandler.toJson(ResponseResultVo.success().setData(result)));
	}
}
