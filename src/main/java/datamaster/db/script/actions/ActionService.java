/*
 * Commits the Solr attribute index when action.mess is exactly "SOLR - commit" and otherwise does
 * nothing.
 */
package datamaster.db.script.actions;

public class ActionService extends Action { 
  @Override
  public int run() {
    if ("SOLR - commit".equals(action.mess))
      con().solrAttr().commit();
    return 0;
  }
}
