/*
 * Keeps, per table name, the list of Join objects that can reach that table, together with the
 * tables marked as problems and the joins supplied by the user. After finalizeVariables, the
 * problem-table and user-join collections are null and the relation map is read-only, so their
 * setters must all run before it, and haveProblemInRelation then returns false.
 */
package com.calvodex.sdpod.v3api.entity.metadata;

import com.adventnet.ds.query.Join;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityTableRelation {
  private Map<String, List<Join>> availableRelations = new HashMap<>();
  private Collection<String> problemTables = new LinkedHashSet<>();
  private Set<Join> userProvidedJoins = new LinkedHashSet<>();
  private boolean idNotInFirst = false;

  public EntityTableRelation() {}

  public Map<String, List<Join>> getAvailableRelations() {
    return availableRelations;
  }

  protected void setAvailableRelations(Map<String, List<Join>> availableRelations) {
    // Each entry goes through setAvailableRelation, so entries whose join list is null are dropped
    // rather than stored.
    availableRelations.forEach(this::setAvailableRelation);
  }

  public void setAvailableRelation(String tableName, List<Join> relations) {
    if (relations != null) {
      availableRelations.put(tableName, relations);
    }
  }

  public Collection<String> getProblemTables() {
    return problemTables;
  }

  protected void setProblemTables(String tableName) {
    problemTables.add(tableName);
  }

  public List<Join> getAvailableRelationForTable(String tableName) {
    return availableRelations.get(tableName);
  }

  public void setUserProvidedJoin(Join join) {
    userProvidedJoins.add(join);
  }

  public Set<Join> getUserProvidedJoins() {
    return userProvidedJoins;
  }

  protected void finalizeVariables() {
    this.problemTables = null;
    userProvidedJoins = null;
    // The wrapped map rejects put, so setAvailableRelation throws once this has run.
    this.availableRelations = Collections.unmodifiableMap(availableRelations);
  }

  public boolean haveProblemInRelation() {
    return problemTables != null && !problemTables.isEmpty();
  }

  public EntityTableRelation setIdNotInFirst(boolean idNotInFirst) {
    this.idNotInFirst = idNotInFirst;
    return this;
  }

  public boolean isIdNotInFirst() {
    return this.idNotInFirst;
  }
}
