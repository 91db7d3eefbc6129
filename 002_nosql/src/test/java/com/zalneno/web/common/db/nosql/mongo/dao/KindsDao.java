/*
 * Declares the DAO for the kinds collection, whose entity Kinds has one field of each kind the
 * mapper's codec handles, so that a single insert and a select by id can round-trip them all.
 */
package com.zalneno.web.common.db.nosql.mongo.dao;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import com.zalneno.web.common.db.nosql.annotation.Database;
import com.zalneno.web.common.db.nosql.dao.INoSQLDao;
import com.zalneno.web.common.db.nosql.mongo.annotation.Collection;
import com.zalneno.web.common.db.nosql.mongo.annotation.Embedded;
import com.zalneno.web.common.db.nosql.mongo.annotation.Id;

/**
 * Documents go to the nosqltest database, the one the test reads directly.
 */
@Database("nosqltest")
public interface KindsDao extends INoSQLDao<KindsDao.Kinds> {

	@Collection("kinds")
	class Kinds {
		/**
		 * Held as a string here but stored as the document's ObjectId _id; the test compares new
		 * ObjectId(getId()) with it.
		 */
		@Id
		private String id;
		private int i;
		private Integer boxedI;
		private long l;
		private Long boxedL;
		private double d;
		private Double boxedD;
		private boolean b;
		private Boolean boxedB;
		private String s;
		private Date date;
		/**
		 * Typed as HashMap, not Map; the test puts a nested map and a list within a list in it.
		 */
		@Embedded
		private HashMap<String, Object> map;
		/**
		 * Stored under aliasList rather than list; likewise, aliased below is stored as aliasPart.
		 */
		@Embedded("aliasList")
		private List<String> list;
		@Embedded
		private String[] array;
		@Embedded
		private int[] ints;
		@Embedded
		private boolean[] flags;
		@Embedded
		private Part part;
		@Embedded("aliasPart")
		private Part aliased;
		@Embedded
		private List<Part> parts;

		/**
		 * The round-trip test compares Kinds by their fastjson output, which reads these getters,
		 * so a field without a getter would escape the comparison.
		 */
		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		public int getI() { return i; }
		public void setI(int i) { this.i = i; }
		public Integer getBoxedI() { return boxedI; }
		public void setBoxedI(Integer boxedI) { this.boxedI = boxedI; }
		public long getL() { return l; }
		public void setL(long l) { this.l = l; }
		public Long getBoxedL() { return boxedL; }
		public void setBoxedL(Long boxedL) { this.boxedL = boxedL; }
		public double getD() { return d; }
		public void setD(double d) { this.d = d; }
		public Double getBoxedD() { return boxedD; }
		public void setBoxedD(Double boxedD) { this.boxedD = boxedD; }
		public boolean isB() { return b; }
		public void setB(boolean b) { this.b = b; }
		public Boolean getBoxedB() { return boxedB; }
		public void setBoxedB(Boolean boxedB) { this.boxedB = boxedB; }
		public String getS() { return s; }
		public void setS(String s) { this.s = s; }
		public Date getDate() { return date; }
		public void setDate(Date date) { this.date = date; }
		public HashMap<String, Object> getMap() { return map; }
		public void setMap(HashMap<String, Object> map) { this.map = map; }
		public List<String> getList() { return list; }
		public void setList(List<String> list) { this.list = list; }
		public String[] getArray() { return array; }
		public void setArray(String[] array) { this.array = array; }
		public int[] getInts() { return ints; }
		public void setInts(int[] ints) { this.ints = ints; }
		public boolean[] getFlags() { return flags; }
		public void setFlags(boolean[] flags) { this.flags = flags; }
		public Part getPart() { return part; }
		public void setPart(Part part) { this.part = part; }
		public Part getAliased() { return aliased; }
		public void setAliased(Part aliased) { this.aliased = aliased; }
		public List<Part> getParts() { return parts; }
		public void setParts(List<Part> parts) { this.parts = parts; }
	}

	class Part {
		private String label;
		private int weight;

		public Part() {
		}

		public Part(String label, int weight) {
			this.label = label;
			this.weight = weight;
		}

		public String getLabel() { return label; }
		public void setLabel(String label) { this.label = label; }
		public int getWeight() { return weight; }
		public void setWeight(int weight) { this.weight = weight; }
	}
}
