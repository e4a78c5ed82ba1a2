/*
 * Declares the administrative data contract that clients call for users, groups and roles and the
 * links among them, login and second-factor parameters, numbered options, catalogizer rules,
 * dictionaries, stored reports and queries, and node rights. Nearly every member is abstract and
 * keyed by a long user, group, role or node id, or by an int id for options, catalogs,
 * dictionaries and reports. The one shared piece of logic is collectOption, which turns a result
 * row with a fixed column order into a ProtoOption, so every implementation reads option rows the
 * same way.
 */
package datamaster.db.clients;

import com.fasterxml.jackson.databind.node.ArrayNode;

import datamaster.db.dataobjects.Dict;
import datamaster.db.dataobjects.DictVal;
import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.Report;
import datamaster.db.dataobjects.Role;
import datamaster.db.dataobjects.Type;
import datamaster.db.dataobjects.User;
import datamaster.utils.sql.ISqlRow;
import datamaster.utils.structs.ProtoOption;
import datamaster.utils.structs.ProtoReport;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

public interface IAdmin {

   List<Role> userRoles(long userId);
   List<User> roleUsers(long roleId);
   /**
    * startNode and lastNode each return a long node id for one user; setStartNode takes the node
    * first and the user second, the reverse order of its getter's single argument.
    */
   long startNode(long userId);
   // последний узел, открывавшийся пользователем
   long lastNode(long userId);
   String[] userAuthParams(long userId);
   boolean setUserAuthParams(long userId, int authType, String params);
   String secondAuthCode(long userId);   // Код двухфакторной аутентификации
   void setSecondAuthCode(long userId, String code);
   User user(long userId, boolean full);
   // опция - см. описание ProtoOption в структурах
   ProtoOption options(int option);
   /**
    * Returns all options at once as a map with Integer keys and values of the same ProtoOption
    * type that options(int) returns one at a time and setOptions stores.
    */
   Map<Integer, ProtoOption> options();
   void setOptions(int option, ProtoOption ops);
   boolean setStartNode(long user, long node);
   void setUserSideMenu(int userSideMenu);
   int userSideMenuParam(long userId);
   int rolesCount();
   int adminMax();
   List<Role> roles();
   String option(int option, int optionIdx);
   boolean isDetailedLog();
   List<Group> groups();
   boolean hasGroup(long userId, String groupName);
   List<Group> groups(long userId);
   List<User> users(boolean paramOption);
   Group group(long groupId);
   byte[] userPhoto(long userId);
   List<User> groupUsers(long groupId, boolean sorted);
   List<Group> nodeGroups(long nodeId);
   // ключ - идентификатор группы, значение - список пользователей
   Map<Long, List<User>> usersInGroups();
   /**
    * Returns a boxed Boolean rather than boolean, so a caller that unboxes the result must allow
    * for null.
    */
   Boolean checkFileRight(String fileName, int fileType, long userId);
   void setTableProfile(int profile, String users);
   String login(long userId);
   byte[] md5(long userId);
   String userTitle(long userId);
   String userMail(long userId);
   void setNavigator(String navigatorOption);
   /**
    * setUser receives the user, its group list and the password as raw bytes in one call and
    * returns a long; setPwd later replaces the password bytes alone, and md5 and pwdHash read byte
    * arrays back per user.
    */
   long setUser(User user, List<Group> groups, byte[] password);
   boolean setPersonal(User user);
   long userIdByLogin(String login);
   Role role(long roleId);
   boolean setPwd(long userId, byte[] password);
   boolean setRoleUsers(long roleId, List<User> users);
   /**
    * indexSearch returns nothing; it pushes each Integer to the supplied Consumer, so the caller's
    * callback does the work once per value handed over.
    */
   void indexSearch(Consumer<Integer> proc);
   String mailParams();
   boolean setMailParams(String mailParams);
   ArrayNode kafkaParams();
   boolean setKafkaParams(String kafkaParams);
   String authParams();
   boolean setAuthParams(String authParams);
   long groupIdByName(String groupName);
   long setGroup(Group group, List<User> users);
   boolean setUserRoles(long userId, List<Role> roles);
   boolean renameUser(User user);
   boolean renameGroup(Group group);
   boolean isAD(long userId);
   boolean delUser(long userId);
   boolean delGroup(long groupId);
   boolean delRole(long roleId, int type);
   boolean setAdminMax(int max);
   long setRole(Role role);
   boolean addRoleType(long role, int types, long mask);
   List<String> storageFiles();
   String designParam();
   boolean setDesignParam(String designParam);
   boolean lockUser(long userId, boolean lockUser);
   boolean locked(long userId);
   List<String> fileUsers(String fileName);
   /**
    * users is a varargs parameter, so this can be called with any number of names, including none,
    * whereas fileUsers returns the names as a List.
    */
   boolean setFileUsers(String fileName, String... users);
   List<String> fileSubscribes(String callName);
   boolean setDetailedLog(boolean detailedLog);
   boolean noGroups(long userId);
   void delNodeRights(long nodeId);
   void setEnterTime(long userId);
   List<User> unitUsers(long user, String unit);
   List<String> units();
   List<User> usersShort();
   long dbSize();
   boolean isAdminUser(long userId);
   void setUserADInfo(long userId, User.AD adInfo);
   void setUserGroups(long userId, List<Group> groups);
   String userCreated(long userId);
   String roleName(long roleId);
   List<User> usersPageAll(User.Query q);
   List<Set<String>> imorphAttrs();
   byte[] pwdHash(long userId);
   Type catalogMode(int catalogId);
   String catalogLabel(int catalogId);

   /**
    * Получить правила каталогизатора
    * @param catalogId идентификатор каталогизатора
    */
   List<Type> catalogRules(int catalogId);
   Map<Integer, Integer> catalogModes();
   boolean setCatalogMode(int catalogId, int mode, String label);
   boolean setCatalogRules(int catalogId, List<Type> rules);
   boolean notShowTree(long user, long role);
   Set<String> userGroups();
   void setLogCounter(long logCounter);
   long nodeRights(long nodeId, long userId);
   long groupNodeRights(long nodeId, long groupId);
   long checkUser(String login, int source);
   long userRights(long user, boolean isAdmin);

   List<Dict> dicts();
   List<String> dictStrs(Dict dict);
   List<DictVal> dictVals(Dict dict);

   /**
    * Импортировать справочник из строкового массива
    */
   boolean importDict(Dict dict, List<String> dictStrs, int add);

   /**
    * Добавить значение и получить его номер в справочнике
    */
   int addDictVal(Dict dict, String value);

   /**
    * Получить значение справочника по идентификатору
    */
   String dictVal(Dict dict, int valueId);
   boolean delDictVal(Dict dict, int valueId);
   boolean setDictOrder(Dict dict, List<Integer> dictOrder);
   boolean setDictVal(Dict dict, int valueId, String name);
   String importConfig();
   String navigator();
   void setImportConfig(String config);
   String confUserCache();
   void setConfUserCache(String cacheList);
   List<String> dictValsSort(int dictId);

   /**
    * Список отчётов определённого типа
    * @param typeId идентификатор типа отчёта
    */
   List<Report> reportsSorted(int typeId);
   boolean delQuery(int queryId);
   boolean setQueryName(int queryId, String name);
   boolean delTemplate(int templateId);
   boolean checkQuery(String name, int type);
   List<ProtoReport> queries(int type);
   String reportName(int reportId);
   List<Report> reports(int typeId);
   byte[] reportData(int id, boolean isNew);
   int reportFormat(int reportId);
   String queryData(int queryId);
   boolean addQuery(String name, String xml, int mode, String query);
   void setTemplate(int type, int order, Report report, boolean isNew);
   void setNodeGroupRightsArray(List<String> children, long group, long rights);
   /**
    * Leaves the conversion to the caller: the reader Function turns the ISqlRow for the attribute
    * into an Object, and that Object comes back untyped, so the caller casts it to whatever its
    * own reader produced.
    */
   Object userAttrDB(long userId, String attr, Function<ISqlRow, Object> reader);
   String userParam(long userId, int param);

   /**
    * Reads columns in a fixed order: bytes at 0 into bytesParam1, ints at 1 to 3 into intParam1 to
    * intParam3, strings at 4 and 5 into strParam1 and strParam2, and bytes at 6 into bytesParam2;
    * a query feeding this must select its columns in exactly that order or values land in the
    * wrong fields.
    */
   default ProtoOption collectOption(ISqlRow q) {
      ProtoOption res = new ProtoOption();
      // Byte and string columns are delivered through callbacks that assign the field inside the
      // lambda, so a field whose callback is not invoked keeps the value ProtoOption was
      // constructed with.
      q.bytes(0, bVal -> res.bytesParam1 = bVal);
      res.intParam1 = q.ival(1);
      res.intParam2 = q.ival(2);
      res.intParam3 = q.ival(3);
      q.sval(4, sVal -> res.strParam1 = sVal);
      q.sval(5, sVal -> res.strParam2 = sVal);
      q.bytes(6, bVal -> res.bytesParam2 = bVal);
      return res;
   }

}
