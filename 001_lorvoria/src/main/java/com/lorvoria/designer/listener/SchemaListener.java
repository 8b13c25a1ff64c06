package com.lorvoria.designer.listener;

import com.lorvoria.designer.schema.model.SchemaNode;

/**
 * Description: Receives notifications about schema changes.
 */
public interface SchemaListener {
  
  /**
   * Produced when a new schema has been loaded against the application. 
   *
   * @param url The location of the loaded schema.
   */
  public void newSchema(String url);
  
  /**
   * Produced when a part of the schema tree has changed.
   * 
   * @param n The changed node. 
   */
  public void schemaChange(SchemaNode n);
}
