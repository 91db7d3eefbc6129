/*
 * Declares a data-access interface for the nested User entity, bound by @Database to the database
 * nosqltest and extending INoSQLDao over User. Each write operation comes in a List form and an
 * array form. The @Select methods all take a Query and differ only in the type they return. User
 * is a plain bean whose @Collection and @Indices annotations name its collection and the indexes
 * declared over its fields.
 */
package com.zalneno.web.common.db.nosql.mongo.dao;

import java.util.List;
import java.util.Set;

import com.zalneno.web.common.db.nosql.Query;
import com.zalneno.web.common.db.nosql.annotation.Database;
import com.zalneno.web.common.db.nosql.annotation.Delete;
import com.zalneno.web.common.db.nosql.annotation.Insert;
import com.zalneno.web.common.db.nosql.annotation.Select;
import com.zalneno.web.common.db.nosql.annotation.Update;
import com.zalneno.web.common.db.nosql.dao.INoSQLDao;
import com.zalneno.web.common.db.nosql.mongo.annotation.Collection;
import com.zalneno.web.common.db.nosql.mongo.annotation.Composite;
import com.zalneno.web.common.db.nosql.mongo.annotation.Id;
import com.zalneno.web.common.db.nosql.mongo.annotation.Indices;
import com.zalneno.web.common.db.nosql.mongo.annotation.Single;

@Database("nosqltest")
public interface UserDao extends INoSQLDao<UserDao.User> {

	@Insert
	void insertAll(List<User> users);

	@Insert
	void insertArray(User[] users);

	@Delete(isSync = true)
	void deleteAll(List<User> users);

	@Delete(isSync = true)
	void deleteArray(User[] users);

	@Update
	void updateAll(List<User> users);

	@Update
	void updateArray(User[] users);

	@Select
	List<User> list(Query query);

	@Select
	Set<User> set(Query query);

	@Select
	String wrong(Query query);

	/**
	 * Declares four single-field indexes (email UNIQUE, nick NOT_NULL, age DESC, bio TEXT) and one
	 * composite marked UNIQUE, which pairs name, using the default Single type, with age
	 * descending.
	 */
	@Collection("user")
	@Indices(single = { @Single(value = "email", type = Single.Type.UNIQUE),
			@Single(value = "nick", type = Single.Type.NOT_NULL),
			@Single(value = "age", type = Single.Type.DESC),
			@Single(value = "bio", type = Single.Type.TEXT) },
			composite = @Composite(value = { @Single("name"), @Single(value = "age", type = Single.Type.DESC) },
					type = Composite.Type.UNIQUE))
	class User {
		// @Id marks this field as the identifier; neither constructor sets it.
		@Id
		private String id;
		private String name;
		private int age;
		private String email;
		private String nick;
		private String bio;

		public User() {
		}

		public User(String name, int age) {
			this.name = name;
			this.age = age;
		}

		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
		public String getEmail() { return email; }
		public void setEmail(String email) { this.email = email; }
		public String getNick() { return nick; }
		public void setNick(String nick) { this.nick = nick; }
		public String getBio() { return bio; }
		public void setBio(String bio) { this.bio = bio; }
	}
}
