/*
 * Holds the parameters and derived prefixes of one Solr search over configured chart attributes
 * and builds its query fragments for MorphSearcher. Callers set term, maskAttrs, filters and data,
 * then call run or filter. These call initPrefixes and setGroups before searching, because
 * buildQuery, buildFilter, sortClause and fillExtra read the fields those two compute. run
 * performs a main search and, for quote-free terms, a second top-up search. It then tags each row
 * with the condition keys that row fails.
 */
package datamaster.db.structs;

import datamaster.db.clients.ConnectItem;
import datamaster.db.clients.KEYS;
import datamaster.db.dataobjects.Attr;
import datamaster.db.dataobjects.Chart;
import datamaster.db.dataobjects.Cond;
import datamaster.db.dataobjects.SolrCond;
import datamaster.db.dataobjects.Type;
import datamaster.db.solr.MorphSearcher;
import datamaster.db.solr.SolrDataResult;
import datamaster.db.solr.SolrQueryBuilder;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.StreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

import org.apache.solr.client.solrj.SolrQuery;

public class MorphQuery {

  public static MorphQuery of(String term) {
    // Queries built through of show 20 rows per page.
    MorphQuery query = new MorphQuery(20);
    query.term = term;
    return query;
  }

  // Атрибуты запроса

  public String term = "";  // строка запроса
  public Map<Integer, List<String>> filter = null;      // множество фильтров
  /**
   * Bit i+1 selects data.attrs[i], and bit 0 is unused. The default 2 selects only the first
   * attribute, and 6 would select the first two. A value of 0 makes run return null.
   */
  public int maskAttrs = 2;
  public int sortParam = 0;        // 0 - по релевантности, 1 - по дате изменения (убыв.), 2 - по дате изменения (возр.)
                                   // > 2 - по заданному атрибуту
  public boolean sortAsc = true;   // признак ASC-сортировки
  public final List<String> regions = new ArrayList<>();  // фильтр по территории
  public String module = ""; // фильтр по модулю
  public int start;      // сдвиг (пагинатор)
  public final int pageCount;   // число выводимых записей на странице
  public Chart.Search data;   // настройки для поиска
  public Map<String, List<Cond>> mconds = new HashMap<>();

  // внутренние переменные
  public List<String> prefixes; // префиксы атрибутов поиска
  public List<String> prefixes2;
  public List<String> extraPrefixes;
  public Set<Integer> extraAttrs;
  public int rightAttr;
  public Set<String> groups;
  public int sort;
  public String sortPrefix;
  public String regionPrefix;
  public String modulePrefix;
  public String excludePrefix;
  public Set<String> regionSet; // выбранные значения фильтра территории
  public Map<String, List<String>> luceneFilter; // множество фильтров
  public boolean exact;

  public MorphQuery(int pageCount) {this.pageCount = pageCount;}

  public void initPrefixes(Function<Integer, Integer> attrTypeFun, Function<Integer, String> luceneKeyFun) {
    extraPrefixes = new ArrayList<>();
    prefixes = new ArrayList<>();
    prefixes2 = new ArrayList<>();
    StreamDM.intRange(0, data.attrs.size(), i -> {
      // Shift binds weaker than +, so this tests bit i+1. prefixes gets MORF-prefixed names for
      // morphological matching, and prefixes2 gets the typed database keys used for exact
      // matching.
      if ((maskAttrs & 1 << i + 1) != 0) {
        prefixes.add("MORF" + data.attrs.get(i).attr);
        prefixes2.add(KEYS.DB_KEY(data.attrs.get(i).attr, attrTypeFun.apply(data.attrs.get(i).attr)));
      }
    });
    rightAttr = data.rightsADAttr;
    if(data.topFilterDictAttr != -1) modulePrefix = extraPref(data.topFilterDictAttr, attrTypeFun);
    if(data.topFilterFlagAttr != -1) regionPrefix = extraPref(data.topFilterFlagAttr, attrTypeFun);
    if(data.excludeAttr != -1) excludePrefix = extraPref(data.excludeAttr, attrTypeFun);
    StreamDM.streamDM(extraAttrs).forEach(ia ->{
      String pr = extraPref(ia, attrTypeFun);
      if(DMUtils.isNotEmpty(pr)) extraPrefixes.add(pr);
    });
    sortPrefix = "";
    if(sortParam == 0) sort = 0;    // по релевантности
    if(sortParam == 1) sort = 3;    // по дате изменения (убыв.)
    else if(sortParam == 2) sort = 4;   // по дате изменения (возр.)
    else if(sortParam > 0) {
      sort = 0;
      sortPrefix = extraPref(sortParam, attrTypeFun);
      if(KEYS.IS_STR_KEY(sortPrefix) || KEYS.IS_TXT_KEY(sortPrefix)) sortPrefix = "I" + sortPrefix;   // для строковых и текстовых – с префиксом I
    }
    if(DMUtils.isNotEmpty(regions)) regionSet = StreamDM.streamDM(regions).toSet();
    else regionSet = null;
    // Converts the attribute-id keys of filter into database keys for buildQuery.
    luceneFilter = StreamMap.streamMap(filter).toMap(luceneKeyFun, val -> val);
    // exact is true for a term wrapped in double quotes; sterm then drops the first and last
    // characters.
    exact = DMUtils.wrapped(term, "\"", "\"");
  }

  public String excludePref() {
    return DMUtils.assertNull(excludePrefix);
  }

  private String extraPref(int iattr, Function<Integer, Integer> attrTypeFun) {
    return iattr >= 0 ? KEYS.DB_KEY(iattr, attrTypeFun.apply(iattr)) : "";
  }

  public void setFilter(List<Attr> allFiltered) {
    filter = new HashMap<>();
    StreamDM.streamDM(allFiltered).forEach(attr -> {
      // Values for the same attribute id are collected in order, and duplicates are kept.
      filter.computeIfAbsent(attr.id, key -> new ArrayList<>());
      filter.get(attr.id).add(attr.name);
    });
  }

  // строка запроса; при точном поиске – без окружающих кавычек
  public String sterm(boolean isExact) {return isExact && exact ? term.substring(1, term.length() - 1) : term;}

  /**
   * Returns two sets collected from all charts: index 0 holds the search attribute ids, and index
   * 1 holds the rights attribute ids of charts that define one. The sets remove repeats across
   * charts.
   */
  public static List<Set<String>> morphAttrsParse(List<byte []> chartData) {
    Set<String> resSearch = new HashSet<>();
    Set<String> resRights = new HashSet<>();
    StreamDM.streamDM(chartData).forEach(bytes -> {
      Chart.Search sch = Chart.Search.restore(bytes);
      if(sch.rightsADAttr != -1) resRights.add(DMUtils.assertNull(sch.rightsADAttr));
      StreamDM.streamDM(sch.attrs).forEach(attr -> resSearch.add(DMUtils.assertNull(attr.attr)));
    });
    return List.of(resSearch, resRights);
  }

  public void setGroups(ConnectItem con) {
    // Without a rights attribute, the user's groups come from the admin service. Otherwise they
    // are the logins for the connection's AD groups.
    if(rightAttr == -1) groups = con.iadmin().userGroups();
    else groups = con.imine().logins(con.adGroups());
  }

  // Главный метод прогона поиска
  public AllResults run(ConnectItem con) {
    if(maskAttrs == 0) return null;
    initPrefixes(con.iconf()::attrType, ida -> KEYS.DB_KEY(ida, con.iconf().attrType(ida)));
    setGroups(con);
    // The first pass uses the exact query, true for isExact. For quote-free terms, the top-up pass
    // fills the page from the morphological query, which excludes exact hits.
    AllResults result = MorphSearcher.find(con.solrAttr(), start, pageCount, this, true);
    if(!exact) {
      int[] addParams;
      // With start 20 and pageCount 20: a total of 25 asks the top-up for 15 rows from offset 0. A
      // total of 10 asks for 20 rows from offset 10, since the first 10 top-up rows fall before
      // the page. If the page is already full, only one row is requested.
      if(result.total < start + pageCount) {
        if(result.total <= start) addParams = new int[]{start - result.total, pageCount};
        else addParams = new int[]{0, start + pageCount - result.total};
      } else addParams = new int[]{0, 1};
      // Terms shorter than two characters get no top-up search. merge receives an empty result
      // instead.
      AllResults resultAdd = term.length() < 2 ? new AllResults(0) :
            MorphSearcher.find(con.solrAttr(), addParams[0], addParams[1], this, false);
      result.merge(resultAdd, start + pageCount);
    }

    // apply any cond to extra attrs
    StreamDM.streamDM(result.rows).forEach(rr -> {
      // Builds a card from the row's field id to value. params then lists the mconds keys whose
      // conditions do not hold for that card.
      Map<Integer, Object> card = new HashMap<>();
      StreamDM.streamDM(rr.fields).forEach(rf -> card.put(rf.id, rf.name));
      rr.params = StreamMap.streamMap(mconds)
            .filterVal(val -> !Cond.calc(val, ci -> ci.check(card, rr.node.id, null, con)))
            .mapList((key, val) -> key);
    });
    return result;
  }

  public List<Type> filter(int attrId, ConnectItem con) {
    Attr filterAttr = Attr.of(attrId, "", con.iconf().attrType(attrId));
    // Needs the same preparation as run before MorphSearcher.filter reads the prefixes, filters
    // and groups.
    initPrefixes(ida -> con.iconf().attrType(ida), ida -> KEYS.DB_KEY(ida, con.iconf().attrType(ida)));
    setGroups(con);
    return MorphSearcher.filter(con.solrAttr(), filterAttr, this);
  }

  public List<String> hints(ConnectItem con) {
    return MorphSearcher.hints(con.solrAttr(), term);
  }

  public SolrQuery.SortClause sortClause() {
    // The date sorts take priority. Next comes a configured attribute with the sortAsc direction,
    // and the fallback is id descending.
    if(sort == 3) return SolrQuery.SortClause.desc("DATE_LAST");
    else if(sort == 4)  return SolrQuery.SortClause.asc("DATE_LAST");
    if(DMUtils.isNotEmpty(sortPrefix))
      return new SolrQuery.SortClause(sortPrefix, sortAsc ? SolrQuery.ORDER.asc : SolrQuery.ORDER.desc);
    return SolrQuery.SortClause.desc("id");
  }

  public void fillExtra(SolrDataResult.SolrRow doc, AllResults.Row row) {
    StreamDM.streamDM(extraPrefixes).withAll(DMUtils::isNotEmpty, pr -> {
      // The attribute id is the key after its two-character type prefix, so AD15 gives 15. AD
      // values hold a long timestamp and are formatted as a short date; other values pass
      // unchanged.
      int akey = DMUtils.parseInt(pr.substring(2));
      String vl = doc.asString(pr);
      if(pr.startsWith("AD") && DMUtils.isNotEmpty(vl))
        vl = DMUtils.strDateShort(DMUtils.timeJavaLong(DMUtils.parseLong(vl)));
      row.addField(akey, vl);
    });
  }

  public void buildFilter(StringJoiner sj) {
    StringJoiner sjOr = new StringJoiner(" OR ");
    // Matches either the exact keys or the morphological prefixes, with the two clauses joined by
    // OR.
    sjOr.add(MorphSearcher.buildMorphExact(term, data.objectType, prefixes2, excludePref()));
    sjOr.add(MorphSearcher.buildMorph(term, data.objectType, prefixes, excludePref()));
    sj.add(DMUtils.wrapRnd(sjOr));
  }

  public void buildRegions(StringJoiner sj) {
    if (DMUtils.isNotEmpty(regionSet)) {
      StringJoiner sOr = new StringJoiner(" OR ");
      // Region values are lower-cased and combined with OR, so any selected region matches.
      regionSet.forEach(val -> MorphSearcher.filterQuery(sOr, regionPrefix, DMUtils.lower(val)));
      sj.add(DMUtils.wrapRnd(sOr));
    }
  }

  public void buildRights(StringJoiner sj) {
    if(rightAttr == -1) SolrQueryBuilder.buildGroups(groups, sj);
    else MorphSearcher.buildMorphoGroups(rightAttr, groups, sj);
  }

  public StringJoiner buildQuery(boolean isExact) {
    // The kind of the first prefix decides the clause. MORF prefixes get a lower-cased
    // morphological clause, and typed keys get an exact clause on the unquoted term. An empty
    // prefix list makes get(0) throw.
    List<String> realPrefixes =  (isExact ? prefixes2 : prefixes);
    String term = sterm(isExact);
    String excludePref = excludePref();
    StringJoiner sj = new StringJoiner(" AND ");
    sj.add(realPrefixes.get(0).startsWith("MORF") ?
          MorphSearcher.buildMorph(DMUtils.lower(term), data.objectType, realPrefixes, excludePref) :
          MorphSearcher.buildMorphExact(term, data.objectType, realPrefixes, excludePref));
    // исключить ранее выданные в случае добивки
    if(!isExact) sj.add("-" + MorphSearcher.buildMorphExact(term, data.objectType, prefixes2, excludePref));
    // Module and region filters are ANDed onto the term clause.
    if (DMUtils.isNotEmpty(module)) MorphSearcher.filterQuery(sj, modulePrefix, module);
    if (DMUtils.isNotEmpty(regionSet)) {
      StringJoiner sOr = new StringJoiner(" OR ");
      regionSet.forEach(val -> MorphSearcher.filterQuery(sOr, regionPrefix, DMUtils.lower(val)));
      sj.add(DMUtils.wrapRnd(sOr));
    }
    StreamMap.streamMap(luceneFilter).forEach((key, values) -> {
      // Two values on date, integer or float keys form a range. A single empty value adds a clause
      // that excludes documents having the I-prefixed field, and a single value matches
      // lower-cased. Anything else, including two values on other key types, becomes an OR of
      // lower-cased matches.
      if (values.size() == 2 && (key.startsWith("AD") || key.startsWith("AI") || key.startsWith("AF")))
        new SolrCond().withInterval(key, values.get(0), values.get(1)).filterQueryInterval(sj, key);
      else if (values.size() == 1) {
        if(DMUtils.isEmpty(values.get(0))) sj.add("-I"+key+":[* TO *]");
        else  MorphSearcher.filterQuery(sj, key, DMUtils.lower(values.get(0)));
      }
      else {
        StringJoiner sOr = new StringJoiner(" OR ");
        values.forEach(svalue -> MorphSearcher.filterQuery(sOr, key, DMUtils.lower(svalue)));
        sj.add(DMUtils.wrapRnd(sOr));
      }
    });
    return sj;
  }

}
