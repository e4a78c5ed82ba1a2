/*
 * Exposes one client's administrative operations as one-line wrappers: users, roles, domains,
 * system options, node and file rights, dictionaries, reports and saved queries, journal upkeep
 * and directory import. Calls that map straight onto the IAdmin interface go through CLIENT.adminF
 * when they yield a value and CLIENT.adminC when they do not. Operations that build an action
 * object run inside CLIENT.run or CLIENT.runC, which hand them the session object ci; these action
 * objects are usually inner classes of User, Group, Role, Dict, Node, Type or Options, finished by
 * act() or result(). Methods without a user argument fall back to CLIENT.user(), and a few check
 * CLIENT.isAdmin() before reaching the back end.
 */
package datamaster.db.clients.ext;

import com.fasterxml.jackson.databind.node.ArrayNode;

import datamaster.db.ClientsManager;
import datamaster.db.clients.Client;
import datamaster.db.clients.IAdmin;
import datamaster.db.clients.IConf;
import datamaster.db.dataobjects.Dict;
import datamaster.db.dataobjects.DictVal;
import datamaster.db.dataobjects.Group;
import datamaster.db.dataobjects.Node;
import datamaster.db.dataobjects.Report;
import datamaster.db.dataobjects.Role;
import datamaster.db.dataobjects.StartData;
import datamaster.db.dataobjects.Type;
import datamaster.db.dataobjects.User;
import datamaster.db.files.FileNode;
import datamaster.db.logs.LogEvent;
import datamaster.db.solr.SolrReindexer;
import datamaster.db.structs.Options;
import datamaster.db.structs.SecQuery;
import datamaster.utils.DMUtils;
import datamaster.utils.StreamDM;
import datamaster.utils.structs.ProtoOption;
import datamaster.utils.structs.ProtoReport;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**Расширитель клиентских операций в части управления правами и настройками*/
@SuppressWarnings("unused")
public class ExtAdmin 
{
  /**
   * The client every wrapper delegates to. It supplies the current user id, the admin flag and the
   * adminF, adminC, run, runC and confF entry points used throughout the class.
   */
  private final Client CLIENT;  
  private final ClientsManager MANAGER  = ClientsManager.MAIN;
  /**
   * Конструктор по клиенту
   * @param client клиент
   */
  public ExtAdmin(Client client)
  {
    // The reference is final, so every call on this instance acts for the same client.
    this.CLIENT = client;
  }
  /**
   * Роли пользователя из его ид
   * @param user ид пользователя
   * @return список ролей
   */
  public List<Role> userRoles(long user)
  {
    // The lambda captures the argument and is applied to the IAdmin instance that adminF passes
    // in. The list is returned as that call produces it.
    return CLIENT.adminF(adm -> adm.userRoles(user));
  }
  /**
   * Пользователи, входящие в роль по его ид
   * @param role ид роли
   * @return список пользователей
   */
  public List<User> roleUsers(long role)
  {
    return CLIENT.adminF(adm -> adm.roleUsers(role));
  }
  /**
   * Ид стартового узла для пользователя с заданным ид
   * @param user ид пользователя
   * @return ид стартового узла
   */
  public long startNode(long user)
  {
    // The id goes straight to IAdmin.startNode, and no check that the user exists is made in this
    // method.
    return CLIENT.adminF(adm -> adm.startNode(user));
  }
  /**
   * Параметры авторизации для пользователя
   * @param user ид пользователя
   * @return параметры авторизации
   */
  public String[] userAuthParams(long user)
  {
    return CLIENT.adminF(adm -> adm.userAuthParams(user));
  }
  /**
   * Пользователь текущего клиента
   * @param full признак расширенной информации по пользователю
   * @return пользователь
   */
  public User user(boolean full)
  {
    // Resolves the current user's id from the client and reuses the two-argument overload, so both
    // paths reach IAdmin.user the same way.
    return user(CLIENT.user(), full);
  }
  /**
   * Пользователь с заданным ид
   * @param user ид пользователя
   * @param full признак расширенной информации по пользователю
   * @return пользователь
   */
  public User user(long user, boolean full)
  {    
    return CLIENT.adminF(adm -> adm.user(user, full));
  }
  /**
   * Опция системы по идентификатору
   * @param id идентификатор опции
   * @return опция
   */
  public ProtoOption options(int id)
  {
    return CLIENT.adminF(adm -> adm.options(id));
  }
  /**
   * Проверка, является ли заданный пользователь администратором
   * @param user ид пользователя
   * @return true если является администратором
   */
  public boolean isAdminUser(long user)
  {
    return CLIENT.adminF(adm -> adm.isAdminUser(user));
  }
  /**
   * Количество ролей в системе
   * @return количество ролей
   */
  public int rolesCount()
  {
    return CLIENT.adminF(IAdmin::rolesCount);
  }
  /**
   * Максимальное значение для ролей в системе
   * @return максимальное значение
   */
  public int adminMax()
  {
    return CLIENT.adminF(IAdmin::adminMax);
  }
  /**
   * Список ролей
   * @return список ролей
   */
  public List<Role> roles()
  {
    return CLIENT.adminF(IAdmin::roles);
  }
  /**
   * Опция по ид и группе
   * @param id ид опции
   * @param col группа опции - от 1 до 5
   * @return значение опции, null для группы вне диапазона
   */
  public String option(int id, int col)
  {
    // The group range is checked before any back-end call. For example, col 0 or col 6 returns
    // null at once, while col 3 is passed with id to IAdmin.option.
    return col >= 1 && col <= 5 ? CLIENT.adminF(adm -> adm.option(id, col)) : null;
  }
  /**
   * Параметр подробности логирования
   * @return true если подробность включена
   */
  public boolean isDetailedLog()
  {
    return CLIENT.adminF(IAdmin::isDetailedLog);
  }
   /**
   * Список доменов
   * @return все домены
   */
  public List<Group> groups()
  {
    return CLIENT.adminF(IAdmin::groups);
  }
  /**
   * Список доменов для пользователя
   * @param user ид пользователя
   * @return домены, в которые он входит
   */
  public List<Group> groups(long user)
  {
    return CLIENT.adminF(adm -> adm.groups(user));
  }
  /**
   * Список пользователей
   * @return список пользователей
   */
  public List<User> users()
  {
    // Sets full to false, so the list lacks the extended user data that users(true) requests.
    return users(false);
  }
  /**
   * Список пользователей
   * @param full признак расширенной информации по пользователям
   * @return список пользователей
   */  
  public List<User> users(boolean full)
  {
    return CLIENT.adminF(adm -> adm.users(full));
  }
  /**
   * Данные домена по ид
   * @param group ид домена
   * @return домен
   */
  public Group group(long group)
  {
    return CLIENT.adminF(adm -> adm.group(group));
  }
  /**
   * Изображение пользователя
   * @param user ид пользователя
   * @return массив байт изображения
   */
  public byte[] userPhoto(long user)
  {
    return CLIENT.adminF(adm -> adm.userPhoto(user));
  }
  /**
   * Заголовок пользователя
   * @param user ид пользователя
   * @return заголовок пользователя
   */
  public String userTitle(long user)
  {
    return CLIENT.adminF(adm -> adm.userTitle(user));
  }
  /**
   * Заголовок текущего пользователя
   * @return заголовок пользователя
   */
  public String userTitle()
  {
    // Same as userTitle(long), using the current client's user id.
    return userTitle(CLIENT.user());
  }
  /**
   * Список пользователей в домене
   * @param group ид домена
   * @return список пользователей, включенных в домен
   */
  public List<User> groupUsers(long group)
  {
    // Sets full to false, like users().
    return groupUsers(group, false);
  }
  /**
   * Список пользователей в домене
   * @param group ид домена
   * @param full признак заполнения расширенных данных пользователей
   * @return список пользователей, включенных в домен
   */
  public List<User> groupUsers(long group, boolean full)
  {
    return CLIENT.adminF(adm -> adm.groupUsers(group, full));
  }
  /**
   * Домены узла
   * @param node ид узла
   * @return домены узла
   */
  public List<Group> nodeGroups(long node)
  {
    return CLIENT.adminF(adm -> adm.nodeGroups(node));
  }
  /**
   * Мапа пользователи по доменам
   * @return по id домена - список пользователей, которые в него входят
   */
  public Map<Long, List<User>> usersInGroups()
  {
    return CLIENT.adminF(IAdmin::usersInGroups);
  }
  /**
   * Настройка профиля таблицы
   * @param attr код атрибута
   * @param conf конфигурация таблицы
   */
  public void setTableProfile(int attr, String conf)
  {
    // IAdmin.setTableProfile returns nothing, so it goes through adminC, the counterpart of adminF
    // used in this class for calls with no result.
    CLIENT.adminC(adm -> adm.setTableProfile(attr, conf));
  }
  /**
   * Ид пользователя по логину
   * @param login логин пользователя
   * @return ид пользователя
   */
  public long userIdByLogin(String login)
  {
    return CLIENT.adminF(adm -> adm.userIdByLogin(login));
  }
  /**
   * Роль по ид
   * @param role ид роли
   * @return роль
   */
  public Role role(long role)
  {
    return CLIENT.adminF(adm -> adm.role(role));
  }
  /**
   * Строка с параметрами отправки почты
   * @return строка параметров, пустая для не администратора
   */
  public String mailParams()
  {
    // Non-admin clients get an empty string without IAdmin being queried; only admins reach
    // IAdmin.mailParams.
    return CLIENT.isAdmin() ? CLIENT.adminF(IAdmin::mailParams) : "";
  }
  /**
   * Параметры подключения к Kafka
   * @return параметры Json, null для не администратора
   */  
  public ArrayNode kafkaParams()
  {
    // Uses the same admin gate as mailParams, but non-admins get null, so callers must check for
    // null before reading the ArrayNode.
    return CLIENT.isAdmin() ? CLIENT.adminF(IAdmin::kafkaParams) : null;
  }
  /**
   * Строка с параметрами авторизации
   * @return строка параметров авторизации
   */
  public String authParams()
  {
    return CLIENT.adminF(IAdmin::authParams);
  }
  /**
   * По названию домена находит его ид
   * @param name название домена
   * @return ид домена
   */
  public long groupIdByName(String name)
  {
    return CLIENT.adminF(adm -> adm.groupIdByName(name));
  }
  /**
   * Дополнительные параметры дизайна
   * @return параметры дизайна
   */
  public String designParam()
  {
    return CLIENT.adminF(IAdmin::designParam);
  }
  /**
   * Установка параметров дизайна по строке
   * @param data строка параметров
   * @return true, если параметры изменены
   */
  public boolean setDesignParam(String data)
  {
    // Although it changes settings, it is routed through adminF because IAdmin.setDesignParam
    // yields a flag, which is passed back unchanged.
    return CLIENT.adminF(adm -> adm.setDesignParam(data));
  }
  /**
   * Список пользователей, настроенных на файл
   * @param file имя файла
   * @return список пользователей
   */
  public List<String> fileUsers(String file)
  {
    return CLIENT.adminF(adm -> adm.fileUsers(file));
  }
  /**
   * Список пользователей, настроенных на подписку на файл
   * @param file имя файла
   * @return список пользователей
   */
  public List<String> fileSubscribes(String file)
  {
    return CLIENT.adminF(adm -> adm.fileSubscribes(file));
  }
  /**
   * Параметры, передаваемые при начале сеанса
   * @return стартовые данные
   */
  public StartData startParams()
  {
    // StartData::init is applied to the session object inside run, so the start data is built on
    // each call rather than read through IAdmin.
    return CLIENT.run(StartData::init);
  }
  /**
   * Список пользователей в подразделении
   * @param user ид пользователя
   * @param unit подразделение
   * @return список пользователей, входящих в подразделение
   */
  public List<User> unitUsers(long user, String unit)
  {
    return CLIENT.adminF(adm -> adm.unitUsers(user, unit));
  }
  /**
   * Список подразделений
   * @return список наименований подразделений
   */
  public List<String> units()
  {
    return CLIENT.adminF(IAdmin::units);
  }
  /**
   * Размер базы
   * @return размер базы
   */
  public long dbSize()
  {
    return CLIENT.adminF(IAdmin::dbSize);
  }
  /**
   * Название роли по ид
   * @param role идентификатор роли
   * @return наименование роли
   */
  public String roleName(long role)
  {
    return CLIENT.adminF(adm -> adm.roleName(role));
  }
  /**
   * Список пользователей, попавших под фильтр и пейджер
   * @param query данные пейджера и фильтра
   * @return список пользователей страницы
   */
  public List<User> usersPage(User.Query query)
  {
    // The filter and pager live in query, and this method only supplies the session object.
    // usersCount takes the same User.Query type, so one filter can give both a page and the total
    // count.
    return CLIENT.run(ci -> query.usersPage(ci));
  }
  /**
   * Количество пользователей, удовлетворяющих фильтру
   * @param query фильтр
   * @return количество пользователей
   */
  public int usersCount(User.Query query)
  {
    return CLIENT.run(ci -> query.usersCount(ci));
  }
  /**
   * Изменение пароля текущего пользователя
   * @param datas список данных для изменения пароля
   * @return код результата изменения пароля
   */
  public int setPwd(List<String> datas)
  {
    // User.current(ci) resolves the session's own user, so only that user's password is changed.
    // The int result code comes from User.setPwd.
    return CLIENT.run(ci -> User.current(ci).setPwd(datas, ci));
  }
  /**
   * Двоичный вариант функции выше
   * @param bdv параметры изменения пароля
   */
  public void setPwd(byte[] bdv)
  {
    // Takes the same route as the list overload but through runC, so no result code reaches the
    // caller.
    CLIENT.runC(ci -> User.current(ci).setPwd(bdv, ci));
  }
  /**
   * Инициализация ролей по ролям текущего пользователя
   * @param def параметр инициализации
   * @return список ролей
   */
  public List<Role> initRoles(String def)
  {
    // Works in two steps. The current user's roles are first fetched by a separate adminF call
    // through userRoles, and then Role.empty().initRoles combines them with def and the client.
    return Role.empty().initRoles(def, userRoles(CLIENT.user()), CLIENT);
  }
  /**
   * Переименование пользователя
   * @param user пользователь - в нем ид
   * @return статус выполнения операции - false в случае неудачи
   */
  public boolean renameUser(User user)
  {
    // The id and new name travel inside user. The method reference hands the session object to
    // User.rename.
    return CLIENT.run(user::rename);
  }
  /**
   * функция добавления или обновления пользователя
   * @param user пользователь
   * @param groups список групп (доменов) для пользователя
   * @param pwd пароль
   * @return ид пользователя
   */
  public long setUser(User user, List<Group> groups, String pwd)
  {
    // User.update receives the domain list, the password, the session object and the client
    // itself. The id it returns is passed back unchanged for both insert and update.
    return CLIENT.run(ci -> user.update(groups, pwd, ci, CLIENT));
  }
  /**
   * Обновление ролей пользователя
   * @param user ид пользователя
   * @param roles список ролей
   * @return операция состоялась
   */
  public boolean setUserRoles(long user, List<Role> roles)
  {
    // Only the id is used to build the User on which updateRoles runs with the given role list.
    return CLIENT.run(ci -> User.of(user).updateRoles(roles, ci));
  }
  /**
   * Установка дополнительных данных пользователя
   * @param user пользователь с данными
   * @return true если операция успешна
   */
  public boolean setPersonal(User user)
  {
    return CLIENT.run(user::updatePersonal);
  }
  /**
   * Установка стартового узла пользователя
   * @param user пользователь
   * @param node стартовый узел
   * @return результат операции
   */
  public boolean setStartNode(long user, long node)
  {
    // Uses the same pattern as setUserRoles: a User built from the id alone, with the node id and
    // session passed to setNode.
    return CLIENT.run(ci -> User.of(user).setNode(node, ci));
  }
  /**
   * Установка параметров авторизации пользователя
   * @param user ид пользователя
   * @param mode режим авторизации
   * @param param параметр авторизации
   */
  public void setUserAuthParams(long user, int mode, String param)
  {
    // Runs through run like the other User.of calls. The method is void, so the value run returns
    // is not passed on.
    CLIENT.run(ci -> User.of(user).setAuthParams(mode, param, ci));
  }
  /**
   * Установка опции отображения бокового меню
   * @param val параметр отображения меню
   */
  public void setUserSideMenu(int val)
  {
    // Unlike most setters here, no user id is passed; only val reaches IAdmin.setUserSideMenu.
    CLIENT.adminC(adm -> adm.setUserSideMenu(val));
  }
  /**
   * удаление пользователя
   * @param user ид пользователя
   * @return результат - false если он не был удален
   */
  public boolean delUser(long user)
  {
    // Within one run, the user is first loaded through ci.iadmin() with full set to false. Then
    // del is called on that object with both the session and the client.
    return CLIENT.run(ci -> ci.iadmin().user(user, false).del(ci, CLIENT));
  }
  /**
   * Блокировка пользователя
   * @param user пользователь
   * @return результат - false в случае неудачи
   */
  public boolean lockUser(User user)
  {
    // The lock action runs on the passed User object with the session object, and its boolean
    // result is returned.
    return CLIENT.run(user::lock);
  }
  /**
   * функция добавления или обновления группы (домена)
   * @param group группа - с ид -1 создается новая
   * @param addIds пользователи группы
   * @return результат - false в случае неудачи
   */
  public boolean setGroup(Group group, List<User> addIds)
  {
    // The id decides the action. A group.id of -1 builds Group.Create with the member list, and
    // any other id builds Group.Update. For example, a new domain with id -1 and two users goes to
    // Create, and both paths return act()'s result.
    return group.id == -1 ? CLIENT.run(ci -> group.new Create(addIds, ci).act()) :
                            CLIENT.run(ci -> group.new Update(addIds, ci).act());
  }
  /**
   * функция переименования или смены комментария группы (домена)
   * @param group группа
   * @return результат - false в случае неуспеха
   */
  public boolean renameGroup(Group group)
  {
    // Rename only takes the session object, so the new name and comment must already be set on
    // group before the call.
    return CLIENT.run(ci -> group.new Rename(ci).act());
  }
  /**
   * Удаление группы (домена) по ид
   * @param group ид группы
   * @return результат - false если группа не была удалена
   */
  public boolean delGroup(long group)
  {
    // Within one run call, the group is resolved by id through ci.iadmin() before its Del action
    // is built.
    return CLIENT.run(ci -> ci.iadmin().group(group).new Del(ci).act());
  }
  /**
   * Назначение пользователей роли
   * @param role роль
   * @param users список пользователей
   * @return операция состоялась
   */
  public boolean setRoleUsers(long role, List<User> users)
  {
    // The role is loaded by id through ci.iadmin(), and its SetUsers action then receives the user
    // list.
    return CLIENT.run(ci -> ci.iadmin().role(role).new SetUsers(ci, users).act());
  }
  /**
   * переиндексация полная
   * @return выполнение операции
   */
  public boolean indexSearch()
  {
    // The false flag passed to SolrReindexer selects the full pass; lazyIndexSearch passes true
    // instead.
    return CLIENT.run(ci -> new SolrReindexer(ci, false).act());
  }
  /**
   * переиндексация ленивая
   */
  public void lazyIndexSearch()
  {
    // Runs through runC, so unlike indexSearch the outcome of act() is not returned.
    CLIENT.runC(ci -> new SolrReindexer(ci, true).act());
  }
  /**
   * Обновление параметра подробного вывода протокола
   * @param set признак подробного логирования
   * @return результат - false в случае ошибки
   */
  public boolean setDetailedLog(boolean set)
  {
    // Each Options setter builds an action holding the new value and the session object, and the
    // boolean returned is the result of act().
    return CLIENT.run(ci -> new Options.SetDetailedLog(set, ci).act());
  }
  /**
   * Запись новых параметров подключения к почтовому серверу
   * @param xml параметры подключения
   * @return операция состоялась
   */
  public boolean setMailParams(String xml)
  {
    return CLIENT.run(ci -> new Options.SetMailParams(xml, ci).act());
  }
   /**
   * Запись новых параметров подключения к Kafka
   * @param json параметры Json
   */
  public void setKafkaParams(String json)
  {
    // Runs through runC, so the caller cannot tell whether act() succeeded; setAuthParams below
    // behaves the same way.
    CLIENT.runC(ci -> new Options.SetKafkaParams(json, ci).act());
  }
  /**
   * Запись новых параметров авторизации
   * @param json параметры Json
   */
  public void setAuthParams(String json)
  {
    CLIENT.runC(ci -> new Options.SetAuthParams(json, ci).act());
  }
  /**
   * Запись или обновление роли
   * @param item запись роли
   * @return идентификатор роли
   */
  public long setRole(Role item)
  {
    return CLIENT.run(item::update);
  }
  /**
   * Удаление роли по ид
   * @param role ид роли
   */
  public void delRole(long role)
  {
    // The role is looked up by id through ci.iadmin() and its Del action run, and no result is
    // returned.
    CLIENT.runC(ci -> ci.iadmin().role(role).new Del(ci).act());
  }
  /**
   * Удаление типа из роли
   * @param role ид роли
   * @param code код типа
   */
  public void delRoleType(long role, int code)
  {
    // The type code is handed to the role's DelCard action after the role is loaded by id.
    CLIENT.runC(ci -> ci.iadmin().role(role).new DelCard(code, ci).act());
  }
  /**
   * Добавление типа в роль
   * @param role ид роли
   * @param toType код типа
   * @param roleFrom ид роли-источника
   * @return результат операции
   */
  public boolean addRoleType(long role, int toType, long roleFrom)
  {
    // AddCard receives the target type code and the source role id roleFrom, and its act() result
    // is returned.
    return CLIENT.run(ci -> ci.iadmin().role(role).new AddCard(toType, roleFrom, ci).act());
  }
  /**
   * Обновление пользователей файла
   * @param file путь файла
   * @param nodeId ид узла
   * @param users параметры пользователей файла
   * @return операция состоялась
   */
  public boolean setFileUsers(String file, long nodeId, String... users)
  {
    // Node.file builds the node from nodeId and the file path. The varargs users arrive as an
    // array, so a call with no users passes an empty array to SetFileUsers.
    return CLIENT.run(ci -> Node.file(nodeId, file).new SetFileUsers(ci, users).act());
  }
  /**
   * Добавление в подписки пользователя
   * @param file путь файла
   * @param add признак добавления (если false, то удаление)
   * @param nodeId ид узла
   */
  public void subscribeFile(String file, boolean add, long nodeId)
  {
    // The single add flag selects subscribe (true) or removal (false) within the same
    // SubscribeFile action.
    CLIENT.runC(ci -> Node.file(nodeId, file).new SubscribeFile(add, ci).act());
  }
  /**
   * Обновление опции системы по ид и группе
   * @param id ид опции
   * @param col группа опции
   * @param val значение опции
   */
  public void setOption(int id, int col, String val)
  {
    // No range check on col is applied here, unlike option(); id, col and val go straight to
    // Options.SetOption.
    CLIENT.runC(ci -> new Options.SetOption(id, col, val, ci).act());
  }
  /**
   * Проверка файла на доступ к определенному режиму - для текущего пользователя
   * @param fn поле идентификатора файла
   * @param acc маска искомого режима
   * @return true если файл доступен пользователю
   */
  public Boolean checkFileRight(FileNode fn, int acc)
  {
    // Uses the current client's user id in the three-argument overload.
    return checkFileRight(fn, acc, CLIENT.user());
  }
  /**
   * Проверка файла на доступ к определенному режиму - для заданного пользователя
   * @param fn поле идентификатора файла
   * @param acc маска искомого режима
   * @param userId идентификатор пользователя для проверки прав
   * @return true если файл доступен пользователю
   */
  public Boolean checkFileRight(FileNode fn, int acc, long userId)
  {
    // The check is done by FileNode.checkRight with the mask, the user id and the session. Its
    // Boolean value is returned without unboxing.
    return CLIENT.run(ci -> fn.checkRight(acc, userId, ci));
  }
 /**
   * Добавление пользователей из домена
   * @param users список пользователей
   */
  public void addUserAD(List<User.AD> users)
  {
    // All users are created within one runC call, so every Create action shares the same session
    // object.
    CLIENT.runC(ci -> StreamDM.streamDM(users).forEach(user -> user.new Create(ci).act()));
  }
  /**
   * Добавление групп из домена
   * @param groups список групп
   * @param addUsers признак - добавлять ли пользователей
   * @param param параметр создания группы
   */
  public void addGroupAD(List<User.AD> groups, boolean addUsers, String param)
  {
    // addUsers and param are passed unchanged to every group's CreateGroup action.
    CLIENT.runC(ci -> StreamDM.streamDM(groups).forEach(group -> group.new CreateGroup(ci, addUsers, param).act()));
  }
  /**
   * Стирание записей журнала конфигурации до указанной даты
   * @param date дата
   */
  public void logEraseConf(LocalDate date)
  {
    // EraseConf acts on the journal object from ci.solrLog(), and no result is returned.
    CLIENT.runC(ci -> ci.solrLog().new EraseConf(ci, date).act());
  }
  /**
   * Стирание записей журнала до указанной даты из журнала администратора
   * @param date дата
   * @return true если операция успешна
   */
  public boolean logEraseAdmin(LocalDate date)
  {
    // Builds the same Erase action as logEraseKafka, but with an empty string where that method
    // passes the process guid.
    return CLIENT.run(ci -> ci.solrLog().new Erase(ci, date, "").act());
  }
  /**
   * Стирание записей журнала до указанной даты из журнала KAFKA
   * @param guid guid процесса
   * @param date дата
   * @return true если операция успешна
   */
  public boolean logEraseKafka(String guid, LocalDate date)
  {
    return CLIENT.run(ci -> ci.solrLog().new Erase(ci, date, guid).act());
  }
  /**
   * Группировка для логов из запроса
   */
  public List<String> logGrouping(SecQuery query, int col)
  {
    // Passes the column and the query to the journal's filter method in the order (col, query).
    return CLIENT.run(ci -> ci.solrLog().filter(col, query));
  }
  /**
   * Создание коллекции для журнала по данным сессии из запроса
   */
  public List<List<String>> logReport(String guidFrom, String guidTo)
  {
    // The report is built by the journal object from both guids and the session object.
    return CLIENT.run(ci -> ci.solrLog().report(guidFrom, guidTo, ci));
  }
  /**
   * Страница журнала по запросу
   */
  public List<LogEvent> logPage(SecQuery query)
  {
    return CLIENT.run(ci -> ci.solrLog().page(query, ci));
  }
  /**
   * Запись журнала по id
   */
  public LogEvent logEvent(String solrId)
  {
    return CLIENT.run(ci -> ci.solrLog().row(solrId, ci));
  }
  /**
   * Количество записей журнала по запросу
   */
  public int logCount(SecQuery query)
  {
    // Same journal object as logPage; only the matching count is returned.
    return CLIENT.run(ci -> ci.solrLog().count(query));
  }
  /**
   * Удаление процесса
   * @param processGuid guid процесса
   * @return true если операция успешна
   */
  public boolean killProcess(String processGuid)
  {
    // The process is identified by processGuid alone. The kill call runs on User.of(-1) and
    // receives both the client and the session object.
    return CLIENT.run(ci -> User.of(-1).kill(processGuid, CLIENT, ci));
  }
  /**
   * Список пользователей из каталога
   * @return список пользователей
   */
  public List<User.AD> usersAD()
  {
    // Directory reads go through ci.ldap(). This form returns its full user list, while the String
    // overload passes a search parameter.
    return CLIENT.run(ci -> ci.ldap().users());
  }
  /**
   * Список пользователей из каталога
   * @param searchAD параметр поиска
   * @return список пользователей
   */
  public List<User.AD> usersAD(String searchAD)
  {
    return CLIENT.run(ci -> ci.ldap().users(searchAD));
  }
  /**
   * Список групп пользователей
   * @return список групп
   */
  public List<User.AD> groupsAD()
  {
    return CLIENT.run(ci -> ci.ldap().groups());
  }
  /**
   * Список групп пользователей
   * @param search строка для поиска
   * @return список групп
   */
  public List<User.AD> groupsAD(String search)
  {
    return CLIENT.run(ci -> ci.ldap().groups(search));
  }
  /**
   * Руководитель пользователя
   * @return руководитель текущего пользователя
   */
  public User chief()
  {
    // The chief is resolved from User.current(ci), so it always concerns the session's own user.
    return CLIENT.run(ci -> User.current(ci).chiefUser(ci));
  }
  /**
   * Список групп пользователей, попавших в фильтр
   * @param filter фильтр на группы
   * @return список групп
   */
  public List<Group> findGroups(String filter)
  {
    // A fresh User.Query is given only the filter before findGroups runs against the session.
    return CLIENT.run(ci -> new User.Query().withFilter(filter).findGroups(ci));
  }
  /**
   * Импортирование данных пользователей
   * @param bdv - массив данных
   * @return true если список импортирован
   */
  public boolean importUsers(byte[] bdv)
  {
     // Acts is an inner class of a User built with id -1L, and ImportData is an inner class of
     // Acts. The byte array goes in unchanged, and the boolean is the result of act().
     return CLIENT.run(ci -> User.of(-1L).new Acts().new ImportData(ci, bdv).act());
  }
  /**
   * Экспорт пользователей
   * @param domens домены
   * @param users пользователи
   * @return выходной файл
   */
  public byte[] exportUsers(List<Long> domens, List<Long> users)
  {
    // Follows the same chain as importUsers but ends with result(), whose bytes are returned. The
    // domain and user id lists are passed through as given.
    return CLIENT.run(ci -> User.of(-1L).new Acts().new Export(ci, domens, users).result());
  }
  /**
   * Набор сегментационных прав для узла
   * @param nodeId ид узла
   * @return набор сегментационных прав для узла
   */
  public long nodeRights(long nodeId)
  {
    // For the session's own context the rights come from Node.rights with ci. The overload taking
    // a user goes through IAdmin.nodeRights instead.
    return CLIENT.run(ci -> Node.of(nodeId).rights(ci));
  }
  /**
   * Набор сегментационных прав для узла
   * @param nodeId ид узла
   * @param user пользователь
   * @return набор сегментационных прав для узла
   */
  public long nodeRights(long nodeId, long user)
  {
    return CLIENT.adminF(adm -> adm.nodeRights(nodeId, user));
  }
  /**
   * Установка сегментационной маски для узла
   * @param rights битовая маска разрешений
   * @param group ид домена
   * @param nodeId ид узла
   * @param child установка разрешения для потомков узла
   */
   public void setNodeRights(long rights, long group, long nodeId, boolean child)
   {
     // rights, group and child all go into one SetRights action on the node built from nodeId, and
     // no result is returned.
     CLIENT.runC(ci -> Node.of(nodeId).new SetRights(rights, group, child, ci).act());
   }
   /**
    * Проверка доступа к узлу
    * @param right маска прав или доступа
    * @param nodeId ид узла
    * @return true если право есть
    */
   public boolean hasNodeRight(long right, long nodeId)
   {
     // The mask right is tested by Node.hasRight against the session object.
     return CLIENT.run(ci -> Node.of(nodeId).hasRight(right, ci));
   }
  /**
   * Запись журнала
   * @param event запись журнала
   * @param date дата записи в журнале
   */
  public void writeLog(LogEvent event, LocalDateTime date)
  {
    // The date and the session object are handed to LogEvent.write.
    CLIENT.runC(ci -> event.write(ci, date));
  }
  /**
   * Запись журнала без даты
   * @param event запись журнала
   */
  public void writeLog(LogEvent event)
  {
    // Passes null as the date, so how the entry is dated depends on LogEvent.write.
    writeLog(event, null);
  }
  /**
   * Проверка на текущее право пользователя 
   * @param rightCode код права 
   * @return есть ли право текущего пользователя
   */
  public boolean hasRight(long rightCode)
  {
    // Checks against User.current(ci), so the answer always concerns the session's user.
    return CLIENT.run(ci -> User.current(ci).hasRight(rightCode, ci));
  }
  /**
   * Права пользователя текущего
   * @return маска прав администратора или пользователя
   */
  public long userRights()
  {
    // Both the user id and the admin flag are read from the session object ci rather than from
    // CLIENT, then passed to IAdmin.userRights.
    return CLIENT.run(ci -> ci.iadmin().userRights(ci.user(), ci.isAdmin()));
  }
  /**
   * Режим ведения справочников
   * @param type код типа
   */
  public Type catalogMode(int type)
  {
    return CLIENT.adminF(adm -> adm.catalogMode(type));
  }
  /**
   * Набор правил для создания карточки
   * @param type код типа
   */
  public List<Type> catalogRules(int type)
  {
    return CLIENT.adminF(adm -> adm.catalogRules(type));
  }
  /**
   * Задание режима редактирования справочников
   * @param type код типа
   * @param mode режим
   * @param label метка
   * @return результат операции
   */
  public boolean setCatalogMode(int type, int mode, String label)
  {
    // A Type built from the code alone carries the SetCatalogMode action, which receives mode,
    // label and the session.
    return CLIENT.run(ci -> Type.of(type).new SetCatalogMode(mode, label, ci).act());
  }
  /**
   * Набор правил для создания карточки
   * @param type код типа
   * @param rules коллекция типов правил
   * @return результат операции
   */
  public boolean setCatalogRules(int type, List<Type> rules)
  {
    return CLIENT.run(ci -> Type.of(type).new SetCatalogRules(rules, ci).act());
  }
  /**
   * Список справочников
   * @return список справочников
   */
  public List<Dict> dicts()
  {
    return CLIENT.adminF(IAdmin::dicts);
  }
  /**
   * Список значений из справочника по атрибуту
   * @param attr код атрибута, -1 - пустой список
   * @return список значений справочника
   */
  public List<String> dictStrs(int attr)
  {
    // An attr of -1 short-circuits to a new empty ArrayList without touching IAdmin. Any other
    // code is wrapped by Dict.of and handled by the Dict overload.
    return attr == -1 ? new ArrayList<>() : dictStrs(Dict.of(attr));
  }
  /**
   * Список значений из справочника по атрибуту
   * @param attr код атрибута
   * @param flk значение, добавляемое в конец списка, если не пустое
   * @return список значений справочника
   */
  public List<String> dictStrs(int attr, String flk)
  {
    // For attr -1 the list is a fresh ArrayList, so the append below works. For example, attr -1
    // with flk "X" gives a list holding only "X".
    List<String> lst = dictStrs(attr);
    // The extra value is appended at the end only when DMUtils.isNotEmpty(flk) holds.
    if(DMUtils.isNotEmpty(flk)) lst.add(flk);
    return lst;
  }
  /**
   * Список значений справочника
   * @param dct справочник - при атрибуте -2 отсортированные имена типов
   * @return список значений справочника
   */
  public List<String> dictStrs(Dict dct)
  {
    // When dct.attr is -2 the values come from the configuration's type list instead of a
    // dictionary. Types with id 1 or lower are dropped, and the rest are mapped to names and
    // ordered by sortedList; for example, ids 1, 4 and 7 yield the names of types 4 and 7. Any
    // other attr goes to IAdmin.dictStrs.
    return dct.attr == -2 ? StreamDM.streamDM(CLIENT.confF(IConf::types)).filter(t -> t.id > 1).map(t -> t.name).sortedList() :
                            CLIENT.adminF(adm -> adm.dictStrs(dct));
  }
  /**
   * Список значений справочника
   * @param dct справочник
   * @return список значений справочника
   */
  public List<DictVal> dictVals(Dict dct)
  {
    return CLIENT.adminF(adm -> adm.dictVals(dct));
  }
  /**
   * Значения справочника, сортированные
   * @param type код справочника
   * @return список значений справочника
   */
  public List<String> dictStrsSort(int type)
  {
    // Routed to IAdmin.dictValsSort with the type code, and the strings come back as that call
    // returns them.
    return CLIENT.adminF(adm -> adm.dictValsSort(type));
  }
  /**
   * Параметры импорта справочников
   * @return параметры импорта в Xml
   */
  public String importConfig()
  {
    return CLIENT.adminF(IAdmin::importConfig);
  }
  /**
   * Запись настроек импорта данных
   * @param val параметры импорта данных в Xml
   */
  public void setImportConfig(String val)
  {
    CLIENT.adminC(adm -> adm.setImportConfig(val));
  }
  /**
   * Запись настроек навигатора
   * @param val параметры навигатора
   */
  public void setNavigator(String val)
  {
    CLIENT.adminC(adm -> adm.setNavigator(val));
  }
  /**
   * Чтение пользовательского кэша конфигурации
   * @return строка с настройками
   */
  public String confUserCache()
  {
    return CLIENT.adminF(IAdmin::confUserCache);
  }
  /**
   * Запись пользовательского кэша конфигурации
   * @param val настройки в Xml
   */
  public void setConfUserCache(String val)
  {
    CLIENT.adminC(adm -> adm.setConfUserCache(val));
  }
  /**
   * Добавление значения в справочник
   * @param dict справочник
   * @param value добавляемое значение
   * @return результат добавления
   */
  public int addDictVal(Dict dict, String value)
  {
    // The AddVal action receives the session and value, and its int result() is returned.
    return CLIENT.run(ci -> dict.new AddVal(ci, value).result());
  }
  /**
   * Удаление значения справочника
   * @param dict справочник
   * @param code порядковый номер удаляемого значения 
   */
  public boolean delDictVal(Dict dict, int code)
  {
    // code is the ordinal position of the value, and the boolean is the result of DelVal's act().
    return CLIENT.run(ci -> dict.new DelVal(ci, code).act());
  }
  /**
   * Изменение значения справочника
   * @param dict справочник
   * @param code порядковый номер изменяемого значения
   * @param value новое значение
   */
  public boolean setDictVal(Dict dict, int code, Object value)
  {
    return CLIENT.run(ci -> dict.new SetVal(ci, code, value).act());
  }
  /**
   * Изменение порядка значений справочника
   * @param dict справочник
   * @param order список порядковых номеров
   */
  public boolean setDictOrder(Dict dict, List<Integer> order)
  {
    // The order list of ordinal numbers is handed to SetOrder unchanged.
    return CLIENT.run(ci -> dict.new SetOrder(ci, order).act());
  }
  /**
   * Загрузка значений в справочник
   * @param dict справочник
   * @param values исходный список значений
   * @param mode режим добавления новых значений
   */
  public void importDict(Dict dict, List<String> values, int mode)
  {
    // mode is passed to ImportData to govern how new values are added, and runC returns no result.
    CLIENT.runC(ci -> dict.new ImportData(ci, values, mode).act());
  }
  /**
   * Список отчетов или шаблонов по типу
   * @param type тип отчета или шаблона
   * @return массив отчетов или шаблонов 
   */
  public List<Report> reportsSorted(int type)
  {
    return CLIENT.adminF(adm -> adm.reportsSorted(type));
  }
  /**
   * Присвоение имени запросу в списке
   * @param id ид запроса
   * @param name имя запроса
   * @return операция состоялась
   */
  public boolean setQueryName(int id, String name)
  {
    return CLIENT.adminF(adm -> adm.setQueryName(id, name));
  }
  /**
   * Удаление шаблона - только для администратора
   * @param row ид удаляемого шаблона
   */
  public boolean delTemplate(int row)
  {
    // Non-admins get false without IAdmin.delTemplate being called; admins get that call's result.
    return CLIENT.isAdmin() ? CLIENT.adminF(adm -> adm.delTemplate(row)) : false;
  }
  /**
   * Проверка названия запроса
   * @param name имя проверяемого запроса
   * @param type режим проверки
   * @return результат проверки
   */
  public boolean checkQuery(String name, int type)
  {
    return CLIENT.adminF(adm -> adm.checkQuery(name, type));
  }
  /**
   * Упрощенный перечень отчетов и шаблонов по типу
   * @param type тип отчета или шаблона
   * @return перечень имен
   */
  public List<ProtoReport> queries(int type)
  {
    return CLIENT.adminF(adm -> adm.queries(type));
  }
  /**
   * Название отчета
   * @param ida ид отчета
   * @return название отчета
   */
  public String reportName(int ida)
  {
    return CLIENT.adminF(adm -> adm.reportName(ida));
  }
  /**
   * Перечень отчетов и шаблонов по типу
   * @param type тип отчета или шаблона
   * @return перечень
   */
  public List<Report> reports(int type)
  {
    return CLIENT.adminF(adm -> adm.reports(type));
  }
  /**
   * Данные отчета
   * @param queryId ид отчета
   * @param isNew признак новой версии
   */
  public byte[] reportData(int queryId, boolean isNew)
  {
    return CLIENT.adminF(adm -> adm.reportData(queryId, isNew));
  }
  /**
   * Код формата отчета
   * @param queryId ид отчета
   * @return код формата
   */
  public int reportFormat(int queryId)
  {
    return CLIENT.adminF(adm -> adm.reportFormat(queryId));
  }
  /**
   * Данные запроса
   * @param queryId ид запроса
   * @return данные запроса
   */
  public String queryData(int queryId)
  {
    return CLIENT.adminF(adm -> adm.queryData(queryId));
  }
  /**
   * Сохранение отчета или шаблона отчета - только для администратора
   * @param type тип отчета или шаблона
   * @param order порядок
   * @param item отчет или шаблон
   * @param newOne если true, то вставка, иначе запись
   */
  public void setTemplate(int type, int order, Report item, boolean newOne)
  {
    // For non-admins the method does nothing, and no exception or flag signals that the template
    // was not saved.
    if(CLIENT.isAdmin())
    {
      // type, order, item and newOne go straight to IAdmin.setTemplate.
      CLIENT.adminC(adm -> adm.setTemplate(type, order, item, newOne));
    }
  }
  /**
   * Добавление запроса
   * @param name имя запроса
   * @param data данные запроса
   * @param type тип запроса
   * @return операция состоялась
   */
  public boolean addQuery(String name, String data, int type)
  {
    // The name, data and type are put into an Options.AddSearchTemplate action together with the
    // session.
    return CLIENT.run(ci -> new Options.AddSearchTemplate(ci, name, data, type).act());
  }
  /**
   * Удаление запроса
   * @param ida идентификатор запроса
   * @param query имя удаляемого запроса
   * @return операция состоялась
   */
  public boolean delQuery(int ida, String query)
  {
    // DelSearchTemplate receives both the id and the name of the query to delete.
    return CLIENT.run(ci -> new Options.DelSearchTemplate(ci, ida, query).act());
  }
}
