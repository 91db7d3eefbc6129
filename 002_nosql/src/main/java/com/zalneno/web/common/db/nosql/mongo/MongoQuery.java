/*
 * Fluent builder for a Mongo query. select fixes the projection, from sets the target class, where
 * sets the filter, then limit, one, asc and desc set paging and sort fields, and done returns the
 * filled query. Every stage wraps the same MongoQuery instance, so each stage class only limits
 * which calls may come next. Stages extending Done can end the chain at that point, and the
 * getters expose the collected parts to whatever runs the query.
 */
package com.zalneno.web.common.db.nosql.mongo;

import com.zalneno.web.common.db.nosql.Query;
import com.mongodb.client.model.Projections;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.bson.conversions.Bson;

public class MongoQuery implements Query {
	
	/**
	 * Set by from; it is never null or an interface once from has returned.
	 */
	private Class<?> table;
	
	/**
	 * Stays null when the chain skips where, as in select().from(X).done().
	 */
	private Bson whereFilter;
	
	/**
	 * Stays null after select() with no field list, which selects all fields.
	 */
	private Bson projectionFilter;
	
	/**
	 * Sort fields are kept in call order. Ascending and descending fields go into separate lists,
	 * so the order between an ascending and a descending field is not kept.
	 */
	private List<String> ascFieldName = new LinkedList<>(); 
	
	private List<String> descFieldName = new LinkedList<>();
	
	/**
	 * A 1-based page number, which stays null unless limit or one was called.
	 */
	private Integer requestPage;
	
	private Integer pageSize;
	
	/**
	 * Instances are only created by the static select methods.
	 */
	private MongoQuery(){
		;
	}
	
	public Class<?> getTable() {
		return table;
	}

	public Bson getProjectionFilter() {
		return projectionFilter;
	}

	public Bson getWhereFilter() {
		return whereFilter;
	}

	public List<String> getAscFieldName() {
		return ascFieldName;
	}

	public List<String> getDescFieldName() {
		return descFieldName;
	}

	public Integer getRequestPage() {
		return requestPage;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public static Select.From select(){
		return new Select(new MongoQuery()).all();
	}
	
	public static Select.From select(String... fieldNames){
		return new Select(new MongoQuery()).parts(fieldNames);
	}
	
	public static abstract class Word {
		protected final MongoQuery query;
		protected Word(MongoQuery query) {
			this.query = query;
		}
	}

	public static abstract class Done extends Word{
		protected Done(MongoQuery query){
			super(query);
		}

		public MongoQuery done() {
			return query;
		}
	}
	
	public static class Select extends Word {

		protected Select(MongoQuery query) {
			super(query);
		}
		
		public From all(){
			return new From(query);
		}
		
		public From parts(final String... fieldNames){
			List<String> fieldNameList = Arrays.asList(fieldNames);
			// _id is excluded unless it is named, so parts("name") yields only name while
			// parts("_id","name") yields both.
			if(fieldNameList.contains("_id")){
				query.projectionFilter = Projections.fields(Projections.include(fieldNames));
			}else{
				query.projectionFilter = Projections.fields(Projections.include(fieldNames),Projections.excludeId());
			}
			return new From(query);
		}

		public static class From extends Word {

			protected From(MongoQuery query) {
				super(query);
			}
			
			public Where from(Class<?> table){
				if(table == null){
					throw new IllegalArgumentException("MongoQuery`s from table can not be null");
				}
				if(table.isInterface()){
					throw new IllegalArgumentException("MongoQuery`s from table can not in Interface");
				}
				query.table = table;
				return new Where(query);
			}
			
			public static class Where extends Done {
				
				protected Where(MongoQuery query) {
					super(query);
				}
				
				public Limit where(final Bson raw){
					query.whereFilter = raw;
					return new Limit(query);
				}
				
				/**
				 * This path adds no filter. Its End stage repeats the paging and sort choices of
				 * Limit.
				 */
				@Deprecated
				protected CustomWhere where(){
					return new CustomWhere(query);
				}
				
				public static class CustomWhere extends Word{

					protected CustomWhere(MongoQuery query) {
						super(query);
					}
					
					public Begin begin(){
						return new Begin(query);
					}
					
					public static class Begin extends Word{

						protected Begin(MongoQuery query) {
							super(query);
						}
						
						public End end(){
							return new End(query);
						}
						
						public static class End extends Done{

							protected End(MongoQuery query) {
								super(query);
							}
							
							public Limit.One one(){
								query.requestPage = 1;
								query.pageSize = 1;
								return new Limit.One(query);
							}
							
							public Limit.OrderBy limit(Integer requestPage,Integer pageSize){
								// Null or non-positive values fall back to defaults, so limit(0,
								// null) gives page 1 with 20 per page.
								if(pageSize == null || pageSize <=0){
									pageSize = 20;
								}
								if(requestPage==null || requestPage <=0){
									requestPage = 1;
								}
								query.pageSize = pageSize;
								query.requestPage = requestPage;
								return new Limit.OrderBy(query);
							}
							
							public Limit.OrderBy asc(String name){
								return new Limit.OrderBy(query).asc(name);
							}
							
							public Limit.OrderBy desc(String name){
								return new Limit.OrderBy(query).desc(name);
							}
						}
					}
				}
				
				/**
				 * Delegates to Limit.limit so that paging without a filter gets the same defaults.
				 */
				public Limit.OrderBy limit(Integer requestPage,Integer pageSize){
					return new Limit(query).limit(requestPage, pageSize);
				}
				
				public Limit.OrderBy asc(String name){
					return new Limit.OrderBy(query).asc(name);
				}
				
				public Limit.OrderBy desc(String name){
					return new Limit.OrderBy(query).desc(name);
				}
				
				public static class Limit extends Done{

					protected Limit(MongoQuery query) {
						super(query);
					}
					
					/**
					 * Fixes page 1 with size 1 and returns a stage that can only be finished with
					 * done.
					 */
					public One one(){
						query.requestPage = 1;
						query.pageSize = 1;
						return new One(query);
					}
					
					public OrderBy limit(Integer requestPage,Integer pageSize){
						// Null or non-positive values fall back to defaults, so limit(-3, 50)
						// gives page 1 with 50 per page.
						if(pageSize == null || pageSize <=0){
							pageSize = 20;
						}
						if(requestPage==null || requestPage <=0){
							requestPage = 1;
						}
						query.pageSize = pageSize;
						query.requestPage = requestPage;
						return new OrderBy(query);
					}
					
					public OrderBy asc(String name){
						return new OrderBy(query).asc(name);
					}
					
					public OrderBy desc(String name){
						return new OrderBy(query).desc(name);
					}
					
					public static class One extends Done{

						protected One(MongoQuery query) {
							super(query);
						}
						
					}
					
					public static class OrderBy extends Done{

						protected OrderBy(MongoQuery query) {
							super(query);
						}
						
						/**
						 * A null name is ignored, and the same name may be added more than once.
						 */
						public OrderBy asc(String name){
							if(name!=null){
								query.ascFieldName.add(name);
							}
							return this;
						}
						
						public OrderBy desc(String name){
							if(name!=null){
								query.descFieldName.add(name);
							}
							return this;
						}
					}
				}
			}
		}
	}
}
