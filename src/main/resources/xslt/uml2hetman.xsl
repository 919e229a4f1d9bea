<?xml version="1.0" encoding="UTF-8"?>
<!-- UML (XMI) state machine -> hetman process definition: each uml:State is a state, each transition between states
     a transition; the target of the initial pseudostate is the first state, a state leading to a final state is last. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" indent="yes" encoding="utf-8"/>
	<xsl:param name="processName"/>
	<xsl:param name="processPrefix"/>
	<xsl:param name="processManager"/>
	<xsl:key name="vertex" match="*[name()='subvertex']" use="@*[name()='xmi:id']"/>

	<xsl:template match="/">
		<process name="{$processName}" prefix="{$processPrefix}" manager="{$processManager}">
			<states>
				<xsl:apply-templates select="//*[name()='subvertex'][@*[name()='xmi:type']='uml:State']"/>
			</states>
		</process>
	</xsl:template>

	<xsl:template match="*[name()='subvertex']">
		<xsl:variable name="id" select="@*[name()='xmi:id']"/>
		<xsl:variable name="in" select="//*[name()='transition'][@target=$id]"/>
		<xsl:variable name="out" select="//*[name()='transition'][@source=$id]"/>
		<state id="{@name}">
			<xsl:if test="$in[key('vertex', @source)/@*[name()='xmi:type']='uml:Pseudostate']">
				<xsl:attribute name="first">true</xsl:attribute>
			</xsl:if>
			<xsl:if test="$out[key('vertex', @target)/@*[name()='xmi:type']='uml:FinalState']">
				<xsl:attribute name="last">true</xsl:attribute>
			</xsl:if>
			<transitions>
				<xsl:for-each select="$out[key('vertex', @target)/@*[name()='xmi:type']='uml:State']">
					<transition destination="{key('vertex', @target)/@name}">
						<xsl:if test="@name != ''">
							<xsl:attribute name="label"><xsl:value-of select="@name"/></xsl:attribute>
						</xsl:if>
					</transition>
				</xsl:for-each>
			</transitions>
		</state>
	</xsl:template>
</xsl:stylesheet>
