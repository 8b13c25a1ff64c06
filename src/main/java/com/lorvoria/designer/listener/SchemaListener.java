package com.lorvoria.designer.listener;

import com.lorvoria.designer.schema.model.SchemaNode;

/**
 * Description: Receives notifications about schema changes.
 */
public interface SchemaListener {
  
  /**
   * Produced after the schema has been changed. 
   *
   * @param oldText The schema text before the change.
   */
  public void onSchemaChanged(String oldText);
  
  /**
   * Produced when a part of the schema tree has changed.
   * 
   * @param node The changed node. 
   */
  public void onNodeChanged(SchemaNode node);
}
