/*
 * Holds a stylesheet's display name and text; toString returns the name, so lists that render it
 * show only the name.
 */
package com.lorvoria.designer.layout.view;

public class Stylesheet {

	private String name;
	private String content;

	public Stylesheet(String name, String content) {
		setName(name);
		setContent(content);
	}


	public String getName() { return name; }
	public String getContent() { return content; }


	public void setName(String name) { this.name = name; }
	public void setContent(String content) { this.content = content; }


	public String toString() { return getName(); }

}
