<?xml version="1.0"?>
<!--
  Copies an XML document, giving every element an ephoxid attribute ("lorvoriaID" and a number),
  by which the editor finds the element in the rendered view.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:template match="*">
    <xsl:copy>
      <xsl:copy-of select="@*"/>
      <xsl:attribute name="ephoxid">lorvoriaID<xsl:number level="any" count="*"/></xsl:attribute>
      <xsl:apply-templates/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="comment()|processing-instruction()|text()">
    <xsl:copy/>
  </xsl:template>

</xsl:stylesheet>
