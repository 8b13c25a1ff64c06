<?xml version="1.0"?>
<!--
  Rewrites a view stylesheet so that its output, run on a document whose elements carry ephoxid
  attributes (addIDs.xsl), carries the marker comments that XmlDocumentManager.applyMarkers reads
  (see Marker):

  * The output of each template and for-each for an element is put between
      eljmarker start type="annotation" id="ID" name="NAME"
      eljmarker end type="synthetic" id="ID" name="NAME"
    so the elements it makes get the element's id, and its remove and insert buttons go at the end.
  * Each value-of of a plain location path is put between
      eljmarker start type="annotation" editable="true" id="ID" name="NAME" text="true"
      eljmarker end type="annotation" id="ID" ...
    around an eljmarker element holding the value (ID: "E#1" for an element E, "E#n" for its n-th
    child text node, "E@name" for an attribute). When the path selects nothing, and after each
    for-each and apply-templates of a path that selects nothing, an optional marker
      eljmarker start type="optional" applied="false" select="PATH" namespaces="p=uri|..." id="ID"
    stands in its place, where the insert button of the missing node goes.
  * Each xpath element is given the namespaces its select attribute is to be read with.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:out="urn:lorvoria:xsl-output" exclude-result-prefixes="out">

  <xsl:namespace-alias stylesheet-prefix="out" result-prefix="xsl"/>

  <!-- (XSLTC takes a test of a bare "self::*" as false: the tests below use boolean().) -->

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="/xsl:stylesheet|/xsl:transform">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
      <out:template name="eljmarker-attributes">
        <out:choose>
          <out:when test="boolean(self::*)"> id="<out:value-of select="@ephoxid"/>#1" name="<out:value-of select="name()"/>" text="true"</out:when>
          <out:when test="boolean(self::text())"> id="<out:value-of select="../@ephoxid"/>#<out:value-of select="count(preceding-sibling::node()) + 1"/>" name="<out:value-of select="name(..)"/>" text="true"</out:when>
          <out:otherwise> id="<out:value-of select="../@ephoxid"/>@<out:value-of select="name()"/>" name="<out:value-of select="name()"/>"</out:otherwise>
        </out:choose>
      </out:template>
    </xsl:copy>
  </xsl:template>

  <!-- The output made for an element. -->
  <xsl:template match="xsl:template[@match][not(xsl:attribute)]|xsl:for-each[not(xsl:attribute)]">
    <xsl:copy>
      <xsl:apply-templates select="@*|xsl:param|xsl:sort"/>
      <out:if test="boolean(self::*)">
        <out:comment>eljmarker start type="annotation" id="<out:value-of select="@ephoxid"/>" name="<out:value-of select="name()"/>"</out:comment>
      </out:if>
      <xsl:apply-templates select="node()[not(self::xsl:param or self::xsl:sort)]"/>
      <out:if test="boolean(self::*)">
        <out:comment>eljmarker end type="synthetic" id="<out:value-of select="@ephoxid"/>" name="<out:value-of select="name()"/>"</out:comment>
      </out:if>
    </xsl:copy>
    <xsl:if test="self::xsl:for-each">
      <xsl:call-template name="optional"/>
    </xsl:if>
  </xsl:template>

  <xsl:template match="xsl:apply-templates[@select]">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
    <xsl:call-template name="optional"/>
  </xsl:template>

  <!-- A value of the document, where it is shown as content. -->
  <xsl:template match="xsl:value-of[not(ancestor::xsl:attribute or ancestor::xsl:comment or ancestor::xsl:variable
      or ancestor::xsl:param or ancestor::xsl:with-param or ancestor::xsl:message or ancestor::xsl:processing-instruction
      or ancestor::*[local-name() = 'head' or local-name() = 'title'])]">
    <xsl:choose>
      <xsl:when test="not(contains(@select, '('))
          and string-length(translate(@select, concat('|$ +=&lt;&gt;!,', &quot;'&quot;, '&quot;'), '')) = string-length(@select)
          and contains('abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_@./*', substring(@select, 1, 1))
          or @select = 'text()'">
        <out:choose>
          <out:when test="{@select}">
            <out:comment>eljmarker start type="annotation" editable="true"<out:for-each select="({@select})[1]"><out:call-template name="eljmarker-attributes"/></out:for-each></out:comment>
            <eljmarker>
              <xsl:copy-of select="."/>
            </eljmarker>
            <out:comment>eljmarker end type="annotation"<out:for-each select="({@select})[1]"><out:call-template name="eljmarker-attributes"/></out:for-each></out:comment>
          </out:when>
          <out:otherwise>
            <xsl:call-template name="optional-marker"/>
          </out:otherwise>
        </out:choose>
      </xsl:when>
      <xsl:otherwise>
        <xsl:copy-of select="."/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="*[local-name() = 'xpath' and namespace-uri() != 'http://www.w3.org/1999/XSL/Transform']">
    <xsl:copy>
      <xsl:apply-templates select="@*"/>
      <xsl:attribute name="namespaces"><xsl:call-template name="namespaces"/></xsl:attribute>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>

  <!-- After a for-each or apply-templates of a plain location path: the place of its node while
       the path selects nothing. -->
  <xsl:template name="optional">
    <xsl:if test="not(contains(@select, '(') or contains(@select, '$') or contains(@select, '|') or contains(@select, ' ')
        or contains(@select, '&quot;'))">
      <out:if test="not({@select})">
        <xsl:call-template name="optional-marker"/>
      </out:if>
    </xsl:if>
  </xsl:template>

  <xsl:template name="optional-marker">
    <out:comment>eljmarker start type="optional" applied="false" select="<xsl:value-of select="@select"/>" namespaces="<xsl:call-template name="namespaces"/>" id="<out:value-of select="@ephoxid"/>"</out:comment>
    <out:comment>eljmarker end type="optional"</out:comment>
  </xsl:template>

  <!-- The namespaces in scope of the current element of the stylesheet, as "p=uri|q=uri". -->
  <xsl:template name="namespaces">
    <xsl:for-each select="namespace::*[name() != 'xml' and name() != '' and . != 'http://www.w3.org/1999/XSL/Transform']">
      <xsl:if test="position() > 1">|</xsl:if>
      <xsl:value-of select="concat(name(), '=', .)"/>
    </xsl:for-each>
  </xsl:template>

</xsl:stylesheet>
