/*
 * Defines the actions a card screen can perform, such as loading, creating, moving and deleting
 * cards, import, export, reports and search. Only scriptCard, refreshTrash, goNode, scriptRunner
 * and iCard must be implemented. Every other action has a default that shows the localized
 * no-functionality message through error(), or returns false or null, so an implementation
 * overrides only the actions its card supports.
 */
package welvilio.card;

import datamaster.uiflow.FDL;

import welvilio.actions.ScriptRunner;

import java.util.Map;

/**
* Управление работой внутри карточки
* Используется для отображения нужного функционала в зависимости от Карточки
*/
public interface ICardWorker {

    /** Исходное описание контрола карточки */
    Map<Object, Object> scriptCard();

    /** Обновить (включить/отключить) конкретный контрол трэша */
    void refreshTrash(Object ctrl);

    /** Загрузить карточку */
    void goNode(long start);

    /** Загрузить карточку (по умолчанию так же, как goNode) */
    default void goGlobalNode(long node) {
        // Unless overridden, a global jump loads the node exactly as an ordinary goNode call.
        goNode(node);
    }

    /** Создание новой Карточки */
    default void create(long current) {
        // Implementations that do not override this inherit only the no-functionality message; no
        // card is created.
        error();
    }

    /** Свойства карточки */
    default void properties(long node) {
        error();
    }

    /** Переименования карточки */
    default void rename(String label) {
        error();
    }

    /** Смена пароля пользователя */
    default void changePwd() {
        error();
    }

    /** Отчеты Word */
    default void wordReport(long node, Object tag) {
        error();
    }

    /** Экспорт в файл */
    default void exportRun() {
        error();
    }

    /** Импорт из файла */
    default void importRun() {
        error();
    }

    /** Импорт структуры */
    default void importDir(int tag) {
        error();
    }

    /** Сортировка детей */
    default void sortChildren() {
        error();
    }

    /** Новая Карточка */
    default void newCard(int type) {
        error();
    }

    /** Отчеты поиск/фильтр */
    default void structReports() {
        error();
    }

    /** Поиск/фильтр */
    default void find(String term) {
        error();
    }

    /** Показывать Иерархия root/левое меню */
    default void navigator() {
        error();
    }

    /** Отображение бокового меню */
    default void sideMenu() {
        error();
    }

    /** Удаление Карточки */
    default void delete(long node, long parent, boolean checkScript) {
        error();
    }

    /** Перемещение Карточки */
    default boolean move(long node, long newParent, long parent) {
        error();
        // The message is shown first, then false reports to the caller that nothing was moved.
        return false;
    }

    /** Водитель работы скрипта */
    ScriptRunner scriptRunner();

    /** Доступна ли вставка */
    default boolean enablePaste() {
        // Paste stays unavailable unless an implementation returns true.
        return false;
    }

    /** Есть ли доступ на восстановление */
    default boolean canRestore(long node) {
        // Restore access is denied for every node unless overridden.
        return false;
    }

    /** Показать мастер-данные */
    default void masterData() {
        error();
    }

    /** Сообщение об отсутствии функционала */
    default void error() {
        // Shared fallback for every unsupported action; it shows a message rather than throwing,
        // so callers continue normally.
        FDL.error(CardWorker.Locale.OF().noFunctionality);
    }

    /** Текущая Карточка */
    ICard iCard();

    /** История посещений */
    default HistoryCards historyCards() {
            // Callers must handle null, which means this worker keeps no visit history.
            return null;
    }

}
