/*
 * Builds one Elasticsearch search request through a chain of fluent steps: select, then from, then
 * an optional where, limit and sort, each step writing into the single SearchSourceBuilder owned
 * by the ESQuery2 instance that select() creates. Conditions are built as trees of Oper operands
 * (Equal for exact, range, existence and geo terms; Like for full-text matches), combined with
 * and, or and not. Each operand turns into a query through the recursive query() method.
 * Begin.merge gathers operands, and Begin.end turns them into a bool query. In that query, Like
 * operands are scored must clauses and all other operands are unscored filter clauses. done() on
 * any finishing step hands back the built ESQuery2.
 */
package com.zalneno.web.common.search.elasticsearch;

import com.zalneno.web.common.util.lang.ObjectHandler;

import gnu.trove.set.hash.THashSet;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.elasticsearch.common.geo.GeoDistance;
import org.elasticsearch.common.unit.DistanceUnit;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * 查询对象
 */
public class ESQuery2 implements ESQuery {

    /**
     * The one request body that every builder step writes into: source fields, query, paging and
     * sorts. getSearchSource returns this same instance.
     */
    private final SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource();

    /**
     * Null until From.from sets it; from rejects null and interface types, so once set it is a
     * concrete class or abstract class.
     */
    private Class<?> table;

    /**
     * Stays null unless a limit step runs; limit replaces null or non-positive input with 1 before
     * storing it here.
     */
    private Integer requestPage;

    /**
     * Stays null unless a limit step runs; limit replaces null or non-positive input with 20
     * before storing it here.
     */
    private Integer pageSize;

    /**
     * Private so that instances come only from the select factories, which always hand back the
     * first builder step.
     */
    private ESQuery2() {
    }

    @Override
    public Integer getPageSize() {
        return pageSize;
    }

    @Override
    public Integer getRequestPage() {
        return requestPage;
    }

    @Override
    public Class<?> getTable() {
        return table;
    }

    @Override
    public SearchSourceBuilder getSearchSource() {
        return sourceBuilder;
    }

    /**
     * Leaves source fetching untouched, so hits carry whatever source the search returns by
     * default.
     */
    public static Select.From select() {
        return new Select(new ESQuery2()).all();
    }

    /**
     * Restricts returned source to the given fields as includes, with no excludes.
     */
    public static Select.From select(String... fields) {
        return new Select(new ESQuery2()).parts(fields);
    }

    /**
     * ElasticSearch Query`s Oper
     */
    @SuppressWarnings("All")
    public static abstract class Oper {

        /**
         * Oper does not override equals or hashCode, so these hash sets compare operands by
         * identity. Adding the same operand twice keeps one copy, while two operands with equal
         * queries are both kept.
         */
        protected Set<Oper> ands = new THashSet<Oper>();

        protected Set<Oper> ors = new THashSet<Oper>();

        protected Set<Oper> nots = new THashSet<Oper>();

        /**
         * True until the first and/or/not call. That call puts this operand into the chosen set
         * (ands for not) beside its argument, so a.or(b) gives should(a, b) and a.not(b) gives
         * must(a) must_not(b). Later calls only add the argument, so in a.and(b).or(c) the
         * operand a stays in must only.
         */
        protected boolean firstBlood = true;

        /**
         * The operand's own leaf query. It stays null when a factory got a null, blank or empty
         * value, or when a range or geo step got a null bound or coordinate.
         */
        protected QueryBuilder query;

        /**
         * Sorts the operand carries itself, filled by Geo.radius. sort() also pours in the sorts
         * of nested operands.
         */
        protected Set<SortBuilder> sorts = new THashSet<SortBuilder>();

        /**
         * Walks the operand tree depth first, turning each nested operand into its own query and
         * each set into the matching bool clause kind. For example, a.or(b).and(c) gives ors {a,
         * b} and ands {c}, which becomes bool(should a, should b, must c).
         */
        protected QueryBuilder query() {
            if (ands.isEmpty() && ors.isEmpty() && nots.isEmpty() && query != null) {
                // 如果操作中没有And、Or和Not, 并且已经产生了条件, 则直接返回条件
                return query;
            } else {
                BoolQueryBuilder merge = QueryBuilders.boolQuery();

                // An operand in ands is added even when it is empty. Its empty bool matches
                // everything, so as a must clause it does not narrow the result.
                if (!ands.isEmpty()) {
                    for (Oper oper : ands) {
                        if (!this.equals(oper)) {
                            merge.must(oper.query());
                        } else {
                            if (oper.query != null) {
                                merge.must(oper.query);
                            }
                        }
                    }
                }

                if (!ors.isEmpty()) {
                    for (Oper oper : ors) {
                        if (!this.equals(oper)) {
                            final QueryBuilder operQuery = oper.query();
                            // Skips empty nested operands. Otherwise a single match-all should
                            // clause, or a match-all must_not clause, would change which documents
                            // match.
                            if (hasClauses(operQuery)) {
                                merge.should(operQuery);
                            }
                        } else {
                            if (oper.query != null) {
                                merge.should(oper.query);
                            }
                        }
                    }
                }

                if (!nots.isEmpty()) {
                    for (Oper oper : nots) {
                        if (!this.equals(oper)) {
                            final QueryBuilder operQuery = oper.query();
                            if (hasClauses(operQuery)) {
                                merge.mustNot(operQuery);
                            }
                        } else {
                            if (oper.query != null) {
                                merge.mustNot(oper.query);
                            }
                        }
                    }
                }

                // When every set is empty and query is null, this returns an empty bool query, so
                // an operand that got no usable value matches all documents.
                return merge;
            }
        }

        /**
         * False for the empty bool query of an operand built from a null or blank value, which
         * would match everything; or and not leave such an operand out.
         */
        private static boolean hasClauses(QueryBuilder query) {
            return !(query instanceof BoolQueryBuilder) || ((BoolQueryBuilder) query).hasClauses();
        }

        /**
         * Collects sorts from the whole tree into this operand's own sorts set and returns that
         * set itself. Each call can add more entries to it, and an ancestor's call can add them to
         * the ancestor too.
         */
        protected Set<SortBuilder> sort() {
            if (!ands.isEmpty()) {
                for (Oper oper : ands) {
                    if (!this.equals(oper)) {
                        this.sorts.addAll(oper.sort());
                    } else {
                        if (CollectionUtils.isNotEmpty(oper.sorts)) {
                            this.sorts.addAll(oper.sorts);
                        }
                    }
                }
            }

            if (!ors.isEmpty()) {
                for (Oper oper : ors) {
                    if (!this.equals(oper)) {
                        this.sorts.addAll(oper.sort());
                    } else {
                        if (CollectionUtils.isNotEmpty(oper.sorts)) {
                            this.sorts.addAll(oper.sorts);
                        }
                    }
                }
            }

            if (!nots.isEmpty()) {
                for (Oper oper : nots) {
                    if (!this.equals(oper)) {
                        this.sorts.addAll(oper.sort());
                    } else {
                        if (CollectionUtils.isNotEmpty(oper.sorts)) {
                            this.sorts.addAll(oper.sorts);
                        }
                    }
                }
            }

            return this.sorts;
        }
    }

    @SuppressWarnings("All")
    public static class Equal extends Oper {

        private Equal() {
        }

        /**
         * Matches documents where the field has a value, through an exists query; asNull below is
         * the reverse, using a missing query.
         */
        public static Equal asNotNull(String fieldName) {
            Equal equal = new Equal();
            equal.query = QueryBuilders.existsQuery(fieldName);
            return equal;
        }

        public static Equal asNull(String fieldName) {
            Equal equal = new Equal();
            equal.query = QueryBuilders.missingQuery(fieldName);
            return equal;
        }

        /**
         * Sets up must_not at once: the operand goes into its own nots with firstBlood cleared.
         * Equal.asNot("x", "f").and(b) then gives must(b) must_not(term f:x), because and no
         * longer adds the operand to ands. A blank value leaves the operand empty, so it matches
         * all documents.
         */
        public static Equal asNot(String value, String fieldName) {
            Equal equal = new Equal();
            if (StringUtils.isNotBlank(value)) {
                equal.query = QueryBuilders.termQuery(fieldName, value);
                equal.firstBlood = false;
                equal.nots.add(equal);
            }

            return equal;
        }

        public static Equal asNot(Number value, String fieldName) {
            Equal equal = new Equal();
            if (value != null) {
                equal.query = QueryBuilders.termQuery(fieldName, value);
                equal.firstBlood = false;
                equal.nots.add(equal);
            }

            return equal;
        }

        /**
         * With a terms query, a document is excluded when the field holds any one of the values.
         */
        public static Equal asNot(Collection<?> values, String fieldName) {
            Equal equal = new Equal();
            if (CollectionUtils.isNotEmpty(values)) {
                equal.query = QueryBuilders.termsQuery(fieldName, values);
                equal.firstBlood = false;
                equal.nots.add(equal);
            }

            return equal;
        }

        /**
         * A blank value leaves query null, so the operand is treated as empty by query() and by
         * the or and not paths.
         */
        public static Equal as(String value, String fieldName) {
            Equal equal = new Equal();
            if (StringUtils.isNotBlank(value)) {
                equal.query = QueryBuilders.termQuery(fieldName, value);
            }

            return equal;
        }

        public static Equal as(Number value, String fieldName) {
            Equal equal = new Equal();
            if (value != null) {
                equal.query = QueryBuilders.termQuery(fieldName, value);
            }

            return equal;
        }

        /**
         * Matches when the field equals any one of the values; an empty or null collection gives
         * an empty operand.
         */
        public static Equal as(Collection<?> values, String fieldName) {
            Equal equal = new Equal();
            if (CollectionUtils.isNotEmpty(values)) {
                equal.query = QueryBuilders.termsQuery(fieldName, values);
            }

            return equal;
        }

        /**
         * Starts a range on the field. Finish with a single bound (_lt, _lte, _gt, _gte) or with
         * gt/gte followed by lt/lte for two bounds.
         */
        public static Interval as(String fieldName) {
            return new Interval(new Equal(), fieldName);
        }

        /**
         * Starts a geo condition around the point. Finish it with radius to get the operand.
         */
        public static Geo as(String fieldName, Double lat, Double lon) {
            return new Geo(new Equal(), fieldName, lat, lon);
        }

        public static class Geo {

            private Equal equal;

            private String fieldName;

            private Double lat;

            private Double lon;

            private Geo(Equal equal, String fieldName, Double lat, Double lon) {
                this.equal = equal;
                this.fieldName = fieldName;
                this.lat = lat;
                this.lon = lon;
            }

            /**
             * With both coordinates present, limits matches to between zero and radiusDistance
             * from the point. It also attaches an ascending arc-distance sort in meters, so nearer
             * documents come first. A null coordinate leaves the operand with no query and no
             * sort.
             */
            public Equal radius(double radiusDistance, DistanceUnit unit) {
                if (null != lat && null != lon) {
                    // DistanceUnit.toString writes the number followed by the unit's suffix, which
                    // is the string form the from and to bounds take.
                    String from = unit.toString(0.0);
                    String to = unit.toString(radiusDistance);
                    equal.query = QueryBuilders.geoDistanceRangeQuery(fieldName).point(lat, lon).from(from).to(to);
                    equal.sorts.add(SortBuilders.geoDistanceSort(fieldName).geoDistance(GeoDistance.ARC).point(lat, lon).unit(DistanceUnit.METERS).order(SortOrder.ASC));
                }
                return equal;
            }

        }

        public static class Interval {

            private Equal equal;

            private String fieldName;

            private Interval(Equal equal, String fieldName) {
                this.equal = equal;
                this.fieldName = fieldName;
            }

            /**
             * Each single-bound method replaces query with a fresh one-sided range. A null bound
             * leaves query as it was.
             */
            public Equal _lt(Number max) {
                if (max != null) {
                    equal.query = QueryBuilders.rangeQuery(fieldName).lt(max);
                }

                return equal;
            }

            public Equal _lte(Number maxEqual) {
                if (maxEqual != null) {
                    equal.query = QueryBuilders.rangeQuery(fieldName).lte(maxEqual);
                }

                return equal;
            }

            public Equal _gt(Number min) {
                if (min != null) {
                    equal.query = QueryBuilders.rangeQuery(fieldName).gt(min);
                }

                return equal;
            }

            public Equal _gte(Number minEqual) {
                if (minEqual != null) {
                    equal.query = QueryBuilders.rangeQuery(fieldName).gte(minEqual);
                }

                return equal;
            }

            /**
             * Returns a Large that holds an unattached range builder. A null min leaves that range
             * open below. Nothing reaches the operand until lt or lte runs.
             */
            public Large gt(Number min) {
                RangeQueryBuilder rangBuilder = QueryBuilders.rangeQuery(fieldName);
                if (min != null) {
                    rangBuilder.gt(min);
                }

                return new Large(equal, rangBuilder);
            }

            public Large gte(Number minEqual) {
                RangeQueryBuilder rangBuilder = QueryBuilders.rangeQuery(fieldName);
                if (minEqual != null) {
                    rangBuilder.gte(minEqual);
                }

                return new Large(equal, rangBuilder);
            }

            public static class Large {

                private Equal equal;

                private RangeQueryBuilder rangBuilder;

                public Large(Equal equal, RangeQueryBuilder rangBuilder) {
                    this.equal = equal;
                    this.rangBuilder = rangBuilder;
                }

                /**
                 * Adds the upper bound to the pending range and makes it the operand's query.
                 * gt(5).lt(10) gives 5 < field < 10.
                 */
                public Equal lt(Number max) {
                    if (max != null) {
                        equal.query = rangBuilder.lt(max);
                    }

                    return equal;
                }

                public Equal lte(Number maxEqual) {
                    if (maxEqual != null) {
                        equal.query = rangBuilder.lte(maxEqual);
                    }

                    return equal;
                }

            }

        }

        /**
         * Combining happens on the receiver, so a chain stays flat: a.and(b).and(c) gives ands {a,
         * b, c} and must(a, b, c), not a nested bool. A null argument is ignored and the receiver
         * comes back unchanged.
         */
        public Equal and(Equal equal) {
            if (equal != null) {
                if (firstBlood) {
                    this.ands.add(this);
                    firstBlood = false;
                }
                this.ands.add(equal);
            }

            return this;
        }

        /**
         * a.or(b) puts a and b into ors. Only the operands that have clauses become should clauses
         * in query().
         */
        public Equal or(Equal equal) {
            if (equal != null) {
                if (firstBlood) {
                    this.ors.add(this);
                    firstBlood = false;
                }

                this.ors.add(equal);
            }

            return this;
        }

        /**
         * The receiver goes into ands, not nots, so a.not(b) keeps a as a must clause and excludes
         * b.
         */
        public Equal not(Equal equal) {
            if (equal != null) {
                if (firstBlood) {
                    this.ands.add(this);
                    firstBlood = false;
                }
                this.nots.add(equal);
            }

            return this;
        }

    }

    /**
     * Full-text operand. Begin.merge keeps Like operands apart from all others so that they end up
     * as scored must clauses.
     */
    public static class Like extends Oper {

        private Like() {
        }

        /**
         * The text is checked through its string form. Blank text gives an empty operand, and so
         * does calling with no field names, since neither branch below then sets query.
         */
        public static Like as(Object text, String... fieldNames) {
            Like like = new Like();
            if (StringUtils.isNotBlank(ObjectHandler.toString(text))) {

                // One field gives a match query; several give a multi_match query across all of
                // them.
                if (fieldNames.length == 1) {
                    like.query = QueryBuilders.matchQuery(fieldNames[0], text);
                } else if (fieldNames.length > 1) {
                    like.query = QueryBuilders.multiMatchQuery(text, fieldNames);
                }
            }
            return like;
        }

        public Like and(Like like) {
            if (like != null) {
                if (firstBlood) {
                    this.ands.add(this);
                    firstBlood = false;
                }
                this.ands.add(like);
            }
            return this;
        }

        public Like or(Like like) {
            if (like != null) {
                if (firstBlood) {
                    this.ors.add(this);
                    firstBlood = false;
                }

                this.ors.add(like);
            }
            return this;
        }

        public Like not(Like like) {
            if (like != null) {
                if (firstBlood) {
                    this.ands.add(this);
                    firstBlood = false;
                }

                this.nots.add(like);
            }
            return this;
        }

    }

    /**
     * Every step object holds the same ESQuery2, so each step writes into one shared request
     * whichever path through the chain is taken.
     */
    protected abstract static class Word {
        protected final ESQuery2 esQuery;

        protected Word(ESQuery2 esQuery) {
            this.esQuery = esQuery;
        }
    }

    /**
     * Steps extending this can end the chain early; done() returns the shared query with whatever
     * has been set so far.
     */
    protected static abstract class Done extends Word {

        protected Done(ESQuery2 esQuery) {
            super(esQuery);
        }

        public ESQuery2 done() {
            return esQuery;
        }
    }

    @SuppressWarnings("All")
    public static class Select extends Word {

        protected Select(ESQuery2 esQuery) {
            super(esQuery);
        }

        private From all() {
            return new From(esQuery);
        }

        private From parts(String... fields) {
            // The fields become source includes, with null meaning no excludes.
            esQuery.sourceBuilder.fetchSource(fields, null);
            return new From(esQuery);
        }

        public static class From extends Word {

            protected From(ESQuery2 esQuery) {
                super(esQuery);
            }

            /**
             * Must run before any where, limit or sort step, because only the Where it returns
             * leads on to them.
             */
            public Where from(Class<?> table) {
                if (table == null) {
                    throw new IllegalArgumentException("ESQuery`s from table can not be null");
                }

                if (table.isInterface()) {
                    throw new IllegalArgumentException("ESQuery`s from table can not in Interface");
                }

                esQuery.table = table;
                return new Where(esQuery);
            }

            public static class Where extends Done {

                protected Where(ESQuery2 esQuery) {
                    super(esQuery);
                }

                /**
                 * Installs a ready query as the whole request query, with no Oper tree, no
                 * match_all wrapper and no operand sorts.
                 */
                public Limit where(QueryBuilder raw) {
                    esQuery.sourceBuilder.query(raw);
                    return new Limit(esQuery);
                }

                public Limit.OrderBy limit(Integer requestPage, Integer pageSize) {
                    return new Limit(esQuery).limit(requestPage, pageSize);
                }

                public Limit.OrderBy asc(String name) {
                    return new Limit.OrderBy(esQuery).asc(name);
                }

                public Limit.OrderBy desc(String name) {
                    return new Limit.OrderBy(esQuery).desc(name);
                }

                /**
                 * Leads to begin(), merge and end(), where operand trees are combined into the
                 * request query.
                 */
                public CustomWhere where() {
                    return new CustomWhere(esQuery);
                }

                public static class CustomWhere extends Word {

                    protected CustomWhere(ESQuery2 esQuery) {
                        super(esQuery);
                    }

                    public Begin begin() {
                        return new Begin(esQuery);
                    }

                    public static class Begin extends Word {

                        /**
                         * Accumulated Like queries. end() puts them in must, so they affect
                         * relevance scores.
                         */
                        private QueryBuilder likeBuilder;

                        /**
                         * Accumulated non-Like queries. end() puts them in filter, so they
                         * restrict matches without scoring.
                         */
                        private QueryBuilder equalBuilder;

                        /**
                         * Keeps sorts in the order merge gathered them, dropping repeats of the
                         * same sort instance.
                         */
                        private Set<SortBuilder> sortBuilders = new LinkedHashSet<SortBuilder>();

                        protected Begin(ESQuery2 esQuery) {
                            super(esQuery);
                        }

                        /**
                         * Each further operand of the same kind nests the earlier result.
                         * merge(a), merge(b), merge(c) on Equal operands gives bool(must(bool(must
                         * a, must b)), must c), which is still an AND of all three.
                         */
                        public Begin merge(Oper oper) {
                            if (oper instanceof Like) {
                                if (likeBuilder != null) {
                                    likeBuilder = QueryBuilders.boolQuery().must(likeBuilder).must(oper.query());
                                } else {
                                    likeBuilder = oper.query();
                                }
                            } else {
                                if (equalBuilder != null) {
                                    equalBuilder = QueryBuilders.boolQuery().must(equalBuilder).must(oper.query());
                                } else {
                                    equalBuilder = oper.query();
                                }
                            }

                            // Sorts are gathered whatever kind the operand is; end() applies them
                            // to the request.
                            sortBuilders.addAll(oper.sort());

                            return this;
                        }

                        /**
                         * Same as merge(oper), but wraps the operand's query in a nested query on
                         * the given path, so its fields are matched within each nested object.
                         */
                        public Begin merge(String nestedPath, Oper oper) {
                            if (oper instanceof Like) {
                                if (likeBuilder != null) {
                                    likeBuilder = QueryBuilders.boolQuery().must(likeBuilder).must(QueryBuilders.nestedQuery(nestedPath, oper.query()));
                                } else {
                                    likeBuilder = QueryBuilders.nestedQuery(nestedPath, oper.query());
                                }
                            } else {
                                if (equalBuilder != null) {
                                    equalBuilder = QueryBuilders.boolQuery().must(equalBuilder).must(QueryBuilders.nestedQuery(nestedPath, oper.query()));
                                } else {
                                    equalBuilder = QueryBuilders.nestedQuery(nestedPath, oper.query());
                                }
                            }

                            sortBuilders.addAll(oper.sort());

                            return this;
                        }

                        /**
                         * When no operand has been merged, nothing is written to the request. The
                         * query and sorts stay as they were, and the search returns everything.
                         */
                        public End end() {
                            End end = new End(esQuery);
                            if (equalBuilder != null || likeBuilder != null) {
                                BoolQueryBuilder query = QueryBuilders.boolQuery();
                                if (likeBuilder != null) {
                                    query.must(likeBuilder);
                                } else {
                                    // With only filter operands, match_all fills must, so every
                                    // filtered document matches with the same score.
                                    query.must(QueryBuilders.matchAllQuery());
                                }

                                if (equalBuilder != null) {
                                    query.filter(equalBuilder);
                                }

                                for (SortBuilder sortBuilder : sortBuilders) {
                                    esQuery.sourceBuilder.sort(sortBuilder);
                                }

                                // Replaces any query already set on the request.
                                esQuery.sourceBuilder.query(query);
                            }
                            return end;
                        }

                        public static class End extends Done {

                            protected End(ESQuery2 esQuery) {
                                super(esQuery);
                            }

                            public Limit.OrderBy limit(Integer requestPage, Integer pageSize) {
                                return new Limit(esQuery).limit(requestPage, pageSize);
                            }

                            public Limit.OrderBy asc(String name) {
                                return new Limit.OrderBy(esQuery).asc(name);
                            }

                            public Limit.OrderBy desc(String name) {
                                return new Limit.OrderBy(esQuery).desc(name);
                            }

                        }

                    }

                }

                public static class Limit extends Done {

                    protected Limit(ESQuery2 esQuery) {
                        super(esQuery);
                    }

                    /**
                     * Pages are counted from 1. requestPage 3 with pageSize 20 gives from 40 and
                     * size 20; null or non-positive input falls back to page 1 of 20.
                     */
                    public OrderBy limit(Integer requestPage, Integer pageSize) {
                        if (pageSize == null || pageSize <= 0) {
                            pageSize = 20;
                        }
                        if (requestPage == null || requestPage <= 0) {
                            requestPage = 1;
                        }
                        esQuery.pageSize = pageSize;
                        esQuery.requestPage = requestPage;
                        // Sets how many hits to skip and how many to return. Without a limit step
                        // neither is set, and the search's own defaults apply.
                        esQuery.sourceBuilder.from((requestPage - 1) * pageSize).size(pageSize);
                        return new OrderBy(esQuery);
                    }

                    public OrderBy asc(String name) {
                        return new OrderBy(esQuery).asc(name);
                    }

                    public OrderBy desc(String name) {
                        return new OrderBy(esQuery).desc(name);
                    }

                    /**
                     * Each sort call appends to the request, so earlier calls take priority and
                     * later ones break ties.
                     */
                    public static class OrderBy extends Done {

                        protected OrderBy(ESQuery2 esQuery) {
                            super(esQuery);
                        }

                        /**
                         * Takes any prepared sort; a null sort is ignored.
                         */
                        public OrderBy sort(SortBuilder sort) {
                            if (sort != null) {
                                esQuery.sourceBuilder.sort(sort);
                            }

                            return this;
                        }

                        /**
                         * A blank name is ignored, so an optional sort field can be passed
                         * straight through.
                         */
                        public OrderBy asc(String name) {
                            if (StringUtils.isNotBlank(name)) {
                                esQuery.sourceBuilder.sort(name, SortOrder.ASC);
                            }

                            return this;
                        }

                        public OrderBy desc(String name) {
                            if (StringUtils.isNotBlank(name)) {
                                esQuery.sourceBuilder.sort(name, SortOrder.DESC);
                            }

                            return this;
                        }

                    }

                }

            }

        }

    }

}
