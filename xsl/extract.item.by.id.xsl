<?xml version="1.0" encoding="UTF-8"?>
<!--
  Writes OVAL items, each whole, to files of their own in paramOutputDir, named by the item's id
  with ':' as '.': the element whose @id is paramOvalId, or, when paramOvalId is empty, every child
  with an @id of the elements named paramSplitLevel, in any namespace.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="paramOvalId" select="''"/>
    <xsl:param name="paramOutputDir" select="'output'"/>
    <xsl:param name="paramSplitLevel" select="''"/>

    <xsl:template match="/">
        <xsl:choose>
            <xsl:when test="$paramOvalId != ''">
                <xsl:apply-templates select="(//*[@id = $paramOvalId])[1]"/>
            </xsl:when>
            <xsl:otherwise>
                <xsl:apply-templates select="//*[local-name() = lower-case($paramSplitLevel)]/*[@id]"/>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <xsl:template match="*">
        <xsl:result-document href="{replace($paramOutputDir, '/$', '')}/{translate(@id, ':', '.')}.xml">
            <xsl:copy-of select="."/>
        </xsl:result-document>
    </xsl:template>
</xsl:stylesheet>
