/*
 * Builds an Elasticsearch search request through a fluent chain of stage objects that all share
 * one ESQuery1 instance. A typical path is select() to Select, then from(table) to From.Next, then
 * where(), limit() or orderBy(), and finally done(). Where routes each condition into one of two
 * bool queries: text matches go to queryDomain and every other condition goes to filterDomain.
 * Sorting and terminateAfter are written into searchSource as soon as they are called, and paging
 * is written by Limit. The two bool queries are attached to searchSource only when done() runs.
 */
package com.zalneno.web.common.search.elasticsearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.elasticsearch.common.unit.DistanceUnit;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * v1实现不再使用
 */
@Deprecated
public class ESQuery1 implements ESQuery {

    /**
     * Request that every stage writes into; it carries the two bool queries only after done()
     * runs.
     */
    private final SearchSourceBuilder searchSource = SearchSourceBuilder.searchSource();

    /**
     * Collects the match and multi_match conditions from like() and theseLike(); done() installs
     * it as the main query.
     */
    private final BoolQueryBuilder queryDomain = QueryBuilders.boolQuery();

    /**
     * Collects the range, term, terms, exists, missing and geo conditions; done() installs it as
     * the post filter, so these conditions narrow the hits without taking part in the main query.
     */
    private final BoolQueryBuilder filterDomain = QueryBuilders.boolQuery();

    /**
     * Set only by From.from(); it is kept here and is never written into searchSource.
     */
    private Class<?> table;

    /**
     * Normalized page number from Limit.page(); it stays null if page() is never called.
     */
    private Integer requestPage;

    private Integer pageSize;

    @Override
    public SearchSourceBuilder getSearchSource() {
        return searchSource;
    }

    @Override
    public Class<?> getTable() {
        return table;
    }

    @Override
    public Integer getPageSize() {
        return pageSize;
    }

    @Override
    public Integer getRequestPage() {
        return requestPage;
    }

    /**
     * Entry point; each call starts from a new ESQuery1, so separate chains never share
     * conditions.
     */
    public static ESQuery1.Select select() {
        return new ESQuery1.Select(new ESQuery1());
    }

    /**
     * Alternate entry point that lets terminateAfter be set before the select stage begins.
     */
    public static ESQuery1.Optimize optimize() {
        return new ESQuery1.Optimize(new ESQuery1());
    }


    public static class Optimize extends Returnable {

        protected Optimize(ESQuery1 query) {
            super(query);
        }

        public Optimize terminateAfter(Integer terminateAfter) {
            // A null value leaves any earlier terminateAfter setting in place.
            if (terminateAfter != null) {
                query.searchSource.terminateAfter(terminateAfter);
            }
            return this;
        }

        public ESQuery1.Select select() {
            // Keeps the same query, so the terminateAfter value set above stays in the request.
            return new ESQuery1.Select(query);
        }
    }


    public static class OrderBy extends Returnable {
        private OrderBy(ESQuery1 query) {
            super(query);
        }

        /**
         * Sorts are appended in call order, so the first asc() or desc() becomes the primary key;
         * a geo radius() called earlier in the chain already sits ahead of these. A null name adds
         * nothing.
         */
        public OrderBy asc(String name) {
            if (name != null) {
                query.searchSource.sort(name, SortOrder.ASC);
            }
            return this;
        }

        public OrderBy desc(String name) {
            if (name != null) {
                query.searchSource.sort(name, SortOrder.DESC);
            }
            return this;
        }
    }

    public static class Limit extends Returnable {
        /**
         * Page size used when page() gets a null, zero or negative size.
         */
        public static final Integer DEFAULT_LIMIT = 20;

        private Integer offset;

        private Integer limit;

        private Limit(ESQuery1 query) {
            super(query);
        }

        /**
         * Clamps bad input and turns a page number into a row offset. For example, page(3, 10)
         * gives offset (3-1)*10 = 20 and limit 10, while page(0, null) becomes page 1 with size 20
         * and offset 0.
         */
        public ESQuery1.Limit page(Integer requestPage, Integer pageSize) {
            if (pageSize == null || pageSize <= 0) {
                pageSize = DEFAULT_LIMIT;
            }
            if (requestPage == null || requestPage <= 0) {
                requestPage = 1;
            }
            this.limit = pageSize;
            this.offset = (requestPage - 1) * pageSize;
            // The normalized values are also stored on the query so that callers can read them
            // back through getRequestPage() and getPageSize().
            query.pageSize = pageSize;
            query.requestPage = requestPage;
            return this;
        }

        public ESQuery1.OrderBy orderBy() {
            // Expects page() to have run, because offset and limit are read here; from and size
            // are written before the chain moves on to sorting.
            this.query.searchSource.from(offset).size(limit);
            return new ESQuery1.OrderBy(this.query);
        }

        /**
         * Writes paging itself, because ending the chain at Limit never passes through orderBy().
         */
        @Override
        public ESQuery1 done() {
            this.query.searchSource.from(offset).size(limit);
            return super.done();
        }
    }

    public static class From {
        protected final ESQuery1 query;
        /**
         * A single Next is created per From and is returned on every from() call.
         */
        private final ESQuery1.From.Next next;

        private From(ESQuery1 query) {
            this.query = query;
            this.next = new Next(this);
        }

        /**
         * Records the target type and hands over the shared Next. From there the chain can filter,
         * page, sort or end with done().
         */
        public ESQuery1.From.Next from(Class<?> table) {
            query.table = table;
            return next;
        }

        public static class Next extends Returnable {
            private final ESQuery1.From thiz;

            private Next(ESQuery1.From thiz) {
                super(thiz.query);
                this.thiz = thiz;
            }

            /**
             * Each call builds a fresh Where whose connector starts at must and whose groups are
             * empty.
             */
            public ESQuery1.Where where() {
                return new ESQuery1.Where(thiz.query);
            }

            public ESQuery1.Limit limit() {
                return new ESQuery1.Limit(thiz.query);
            }

            public ESQuery1.OrderBy orderBy() {
                return new ESQuery1.OrderBy(thiz.query);
            }

        }
    }

    public static class Where extends Returnable {
        private final ESQuery1.Where.Logic logic;
        /**
         * Connector for the next condition: -1 mustNot, 0 must, 1 should. It stays in force until
         * and(), or() or not() is called again. It starts as must. Each must condition opens a
         * group in its domain, and a should condition joins the last group there, so a.or().b
         * requires a or b.
         */
        private volatile int next = 0;

        /**
         * Last must group opened in queryDomain; an or() text condition adds itself here as
         * another should clause.
         */
        private BoolQueryBuilder queryGroup;

        /**
         * Last must group opened in filterDomain; it is tracked apart from queryGroup, so or()
         * links a condition only with earlier conditions of the same kind.
         */
        private BoolQueryBuilder filterGroup;

        private Where(ESQuery1 query) {
            super(query);
            this.logic = new ESQuery1.Where.Logic(this);
        }

        /**
         * Trace for like(a).or().like(b).and().like(c): a opens group G1, b joins G1 as a should,
         * and c opens G2. The result requires (a or b) and c. A mustNot condition goes straight
         * onto the domain and leaves queryGroup alone, so a later or() still joins the last must
         * group.
         */
        private void queryLogic(QueryBuilder builder) {
            switch (next) {
                case -1:
                    query.queryDomain.mustNot(builder);
                    break;
                case 0:
                    queryGroup = QueryBuilders.boolQuery().should(builder);
                    query.queryDomain.must(queryGroup);
                    break;
                case 1:
                    if (queryGroup != null) {
                        queryGroup.should(builder);
                    } else {
                        query.queryDomain.should(builder);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Mirrors queryLogic on the filter side. With like(a).or().equal(b), filterGroup is still
         * null, so b becomes a should clause directly on filterDomain rather than an alternative
         * to a.
         */
        private void filterLogic(QueryBuilder builder) {
            switch (next) {
                case -1:
                    query.filterDomain.mustNot(builder);
                    break;
                case 0:
                    filterGroup = QueryBuilders.boolQuery().should(builder);
                    query.filterDomain.must(filterGroup);
                    break;
                case 1:
                    if (filterGroup != null) {
                        filterGroup.should(builder);
                    } else {
                        query.filterDomain.should(builder);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Unlike the methods below, this uses from/to with the builder's default bound handling.
         * When any argument is null, nothing is added and the connector is left unchanged.
         */
        public ESQuery1.Where.Logic betweenThan(String name, Number min, Number max) {
            if (name != null && min != null && max != null) {
                QueryBuilder rangeBuilder = QueryBuilders.rangeQuery(name).from(min).to(max);
                filterLogic(rangeBuilder);
            }
            return logic;
        }

        public ESQuery1.Where.Logic betweenBothEqualThan(String name, Number minEqual, Number maxEqual) {
            if (name != null && minEqual != null && maxEqual != null) {
                QueryBuilder rangeBuilder = QueryBuilders.rangeQuery(name).gte(minEqual).lte(maxEqual);
                filterLogic(rangeBuilder);
            }
            return logic;
        }

        /**
         * Despite the name, min is exclusive (gt) and maxEqual is inclusive (lte).
         */
        public ESQuery1.Where.Logic betweenGreaterEqualThan(String name, Number min, Number maxEqual) {
            if (name != null && min != null && maxEqual != null) {
                QueryBuilder rangeBuilder = QueryBuilders.rangeQuery(name).gt(min).lte(maxEqual);
                filterLogic(rangeBuilder);
            }
            return logic;
        }

        /**
         * The lower bound is inclusive (gte) and the upper bound is exclusive (lt).
         */
        public ESQuery1.Where.Logic betweenLessEqualThan(String name, Number minEqual, Number max) {
            if (name != null && minEqual != null && max != null) {
                QueryBuilder rangeBuilder = QueryBuilders.rangeQuery(name).gte(minEqual).lt(max);
                filterLogic(rangeBuilder);
            }
            return logic;
        }

        /**
         * This one-sided range, like the three after it, goes to the filter domain.
         */
        public ESQuery1.Where.Logic greaterThanEqual(String name, Number value) {
            if (name != null && value != null) {
                QueryBuilder rangeBuilder = QueryBuilders.rangeQuery(name).gte(value);
                filterLogic(rangeBuilder);
            }
            return logic;
        }

        public ESQuery1.Where.Logic greaterThan(String name, Number value) {
            if (name != null && value != null) {
                QueryBuilder rangeBuilder = QueryBuilders.rangeQuery(name).gt(value);
                filterLogic(rangeBuilder);
            }
            return logic;
        }

        public ESQuery1.Where.Logic lessThanEqual(String name, Number value) {
            if (name != null && value != null) {
                QueryBuilder rangeBuilder = QueryBuilders.rangeQuery(name).lte(value);
                filterLogic(rangeBuilder);
            }
            return logic;
        }

        public ESQuery1.Where.Logic lessThan(String name, Number value) {
            if (name != null && value != null) {
                QueryBuilder rangeBuilder = QueryBuilders.rangeQuery(name).lt(value);
                filterLogic(rangeBuilder);
            }
            return logic;
        }

        public ESQuery1.Where.Logic equal(String name, Object value) {
            if (name != null && value != null) {
                // Arrays and collections are handed to equalThese so that they become a single
                // terms condition; any other value becomes a term condition.
                if (value.getClass().isArray()) {
                    return equalThese(name, (Object[]) value);
                }
                if (Collection.class.isAssignableFrom(value.getClass())) {
                    return equalThese(name, (Collection<?>) value);
                }
                QueryBuilder termBuilder = QueryBuilders.termQuery(name, value);
                filterLogic(termBuilder);
            }
            return logic;
        }

        public ESQuery1.Where.Logic equalThese(String name, Object[] values) {
            // Null elements are dropped. An array that holds only nulls still adds a terms
            // condition with no values.
            if (name != null && values != null && values.length != 0) {
                List<Object> valueList = new ArrayList<Object>(values.length);
                for (Object value : values) {
                    if (value != null) {
                        valueList.add(value);
                    }
                }
                QueryBuilder termsBuilder = QueryBuilders.termsQuery(name, valueList.toArray());
                filterLogic(termsBuilder);
            }
            return logic;
        }

        public ESQuery1.Where.Logic equalThese(String name, Collection<?> values) {
            // Same as the array overload: null elements are skipped and the condition goes to the
            // filter domain.
            if (name != null && values != null && !values.isEmpty()) {
                List<Object> valueList = new ArrayList<Object>(values.size());
                for (Object value : values) {
                    if (value != null) {
                        valueList.add(value);
                    }
                }
                QueryBuilder termsBuilder = QueryBuilders.termsQuery(name, valueList.toArray());
                filterLogic(termsBuilder);
            }
            return logic;
        }

        public ESQuery1.Where.Logic like(String name, String value) {
            if (name != null && value != null) {
                QueryBuilder matchBuilder = QueryBuilders.matchQuery(name, value);
                queryLogic(matchBuilder);
            }
            return logic;
        }

        public ESQuery1.Where.Logic theseLike(String[] names, String value) {
            // One text value is matched across all the given fields as a single condition in the
            // query domain.
            if (names != null && names.length != 0 && value != null) {
                List<String> nameList = new ArrayList<String>(names.length);
                for (String name : names) {
                    nameList.add(name);
                }
                QueryBuilder multiMatchBuilder = QueryBuilders.multiMatchQuery(value, nameList.toArray(new String[0]));
                queryLogic(multiMatchBuilder);
            }
            return logic;
        }

        public ESQuery1.Where.Logic notNull(String name) {
            if (name != null) {
                // Exists condition: it matches documents where the field has a value.
                QueryBuilder existsBuilder = QueryBuilders.existsQuery(name);
                filterLogic(existsBuilder);
            }
            return logic;
        }

        public ESQuery1.Where.Logic isNull(String name) {
            if (name != null) {
                QueryBuilder missingBuilder = QueryBuilders.missingQuery(name);
                filterLogic(missingBuilder);
            }
            return logic;
        }

        /**
         * Nothing is added until radius() is called on the returned Geo; the name is checked only
         * at that point.
         */
        public ESQuery1.Where.Geo geo(String name, double lat, double lon) {
            return new ESQuery1.Where.Geo(name, lat, lon, this);
        }

        public static class Geo {
            private final String name;
            private final ESQuery1.Where thiz;
            private final double lat;
            private final double lon;

            private Geo(String name, double lat, double lon, ESQuery1.Where thiz) {
                this.lat = lat;
                this.lon = lon;
                this.name = name;
                this.thiz = thiz;
            }

            /**
             * Adds a distance range from 0 to radiusDistance, both written as text in the given
             * unit, and appends an ascending distance sort straight to searchSource. The sort is
             * added even under not(), so excluded points still affect ordering.
             */
            public ESQuery1.Where.Logic radius(double radiusDistance, DistanceUnit unit) {
                if (name != null) {
                    String from = unit.toString(0D);
                    String to = unit.toString(radiusDistance);
                    QueryBuilder geoBuilder = QueryBuilders.geoDistanceRangeQuery(name).point(lat, lon).from(from).to(to);
                    SortBuilder sort = SortBuilders.geoDistanceSort(name)
                            .point(lat, lon).unit(unit).order(SortOrder.ASC);
                    thiz.query.searchSource.sort(sort);
                    thiz.filterLogic(geoBuilder);
                }
                return thiz.logic;
            }
        }

        public static class Logic {
            private final ESQuery1.Where thiz;

            private Logic(ESQuery1.Where thiz) {
                this.thiz = thiz;
            }

            /**
             * Sets the connector and returns the same Where, so every chained condition shares its
             * groups; the setting stays in force until it is changed again.
             */
            public ESQuery1.Where and() {
                thiz.next = 0;
                return thiz;
            }

            public ESQuery1.Where or() {
                thiz.next = 1;
                return thiz;
            }

            public ESQuery1.Where not() {
                thiz.next = -1;
                return thiz;
            }

            /**
             * Leaving the where stage keeps the conditions, since they already sit in the two
             * domains.
             */
            public ESQuery1.Limit limit() {
                return new ESQuery1.Limit(thiz.query);
            }

            public ESQuery1.OrderBy orderBy() {
                return new ESQuery1.OrderBy(thiz.query);
            }

            /**
             * Delegates to Returnable.done(), which attaches both domains.
             */
            public ESQuery1 done() {
                return thiz.done();
            }
        }
    }

    public static class Select {
        private final ESQuery1.From from;

        private Select(ESQuery1 query) {
            // Both all() and part() return this single From.
            this.from = new ESQuery1.From(query);
        }

        public ESQuery1.From all() {
            return from;
        }

        public ESQuery1.From part(String... colName) {
            return from;
        }
    }

    /**
     * Base class of every stage that can end the chain, holding the shared query they all write
     * to.
     */
    public abstract static class Returnable {
        protected final ESQuery1 query;

        protected Returnable(ESQuery1 query) {
            this.query = query;
        }

        public ESQuery1 done() {
            // Installs queryDomain as the query and filterDomain as the post filter, then returns
            // the query so its getters expose the finished request.
            query.searchSource.query(query.queryDomain).postFilter(query.filterDomain);
            return query;
        }
    }

}
