package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.test.ServerTestSupport;
import palio.test.ServerTestSupport.Response;

/** Data modules from pages: Sql, Beans, JSON, Xml, XBRL, SearchUtils, Crypto, Cert, History, Disk, Media, Mapper, Imager. */
public class DataModulesTest {

	private static final String PARAMS = "def p = palio.Groovy.current(); ";

	@BeforeClass
	public static void start() throws Exception {
		ServerTestSupport.start();
	}

	private static String run(String code, int typeId, String body, String params) throws Exception {
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(ServerTestSupport.addPage(code, typeId, body, false), params));
		return response.body.trim();
	}

	private static void assertContains(String body, String... parts) {
		for (String part : parts) {
			assertTrue(body, body.contains(part));
		}
	}

	@Test
	public void sqlReadWriteTransactionSequenceMetadataCopy() throws Exception {
		ServerTestSupport.sql("create table DM_ITEMS (ID numeric(12) primary key, NAME varchar(50), QTY numeric(12))",
				"create sequence DM_ITEMS_S", "create schema DMCOPY",
				"create table DMCOPY.DM_ITEMS (ID numeric(12) primary key, NAME varchar(50), QTY numeric(12))");
		String body = run("dm_sql", 1, "$sql.write(\"insert into DM_ITEMS (ID, NAME, QTY) values (?, ?, ?)\", [$sql.getSequence(\"DM_ITEMS_S\"), $name, $toLong($qty)])"
				+ "$sql.write(\"insert into DM_ITEMS (ID, NAME, QTY) values (?, ?, ?)\", [$sql.getSequence(\"DM_ITEMS_S\"), \"pen\", 3])"
				+ "$try({$sql.transaction({$sql.write(\"insert into DM_ITEMS (ID, NAME) values (10, 'lost')\")"
				+ "$sql.write(\"insert into DM_ITEMS (ID, NAME) values (10, 'twice')\")})}, {failed;})"
				+ "$for(\"row\", $sql.read(\"select ID, NAME, QTY from DM_ITEMS order by ID\"), {$get($row, 0)=$get($row, 1)*$get($row, 2);})"
				+ "exists=$sql.exists(\"select 1 from DM_ITEMS where NAME=?\", [\"lost\"]);"
				+ "cols=$util.length($sql.scanTable(\"palio\", \"dm_items\"));"
				+ "db=$sql.getMetaData().getDatabaseProductName();"
				+ "$sql.copyTable(\"palio\", \"dmcopy\", \"DM_ITEMS\", \"ID, NAME, QTY\", \"QTY > 4\", false)"
				+ "copied=$get($sql.readLine(\"dmcopy\", \"select count(*) from DM_ITEMS\"), 0)", "name=book&qty=7");
		assertEquals("failed;1=book*7;2=pen*3;exists=false;cols=3;db=PostgreSQL;copied=1", body);

		body = run("dm_sql_bad", 1, "$sql.read(\"select NOSUCH from DM_ITEMS\")", null);
		assertContains(body, "column \"nosuch\" does not exist");
	}

	@Test
	public void beansFromAndToParams() throws Exception {
		String body = run("dm_beans", 1, "$=(@b, $beans.getTestClass())$beans.fromParams(\"t_\", $@b, null)"
				+ "$beans.set($@b, \"prop1\", [\"x\", \"y\"])$beans.toParams(\"o_\", $@b)"
				+ "$beans.get($@b, \"prop2\");$o_prop2;$util.length($get($beans.toMap($@b), \"prop1\"))", "t_prop2=Pierogi");
		assertEquals("Pierogi;Pierogi;2", body);
		body = run("dm_beans_bad", 1, "$beans.get($beans.getTestClass(), \"prop3\")", null);
		assertContains(body, "B\u0142\u0105d introspekcji na klasie palio.modules.beans.TestClass");
	}

	@Test
	public void jsonRoundTrip() throws Exception {
		String body = run("dm_json", 101, PARAMS + "def json = palio.Groovy.module('json'); "
				+ "def text = json.toJSON([prop2: p.getGlobalParam('v'), prop1: ['a', 'b']]); "
				+ "def bean = json.fromJSON(text, palio.modules.beans.TestClass, null); print bean.prop2 + '/' + bean.prop1.length", "v=Zupa");
		assertEquals("Zupa/2", body);
		body = run("dm_json_bad", 101, "palio.Groovy.module('json').fromJSON('[1]', palio.modules.beans.TestClass, null)", null);
		assertContains(body, "A JSONObject text must begin with '{'");
	}

	@Test
	public void xmlBuildTransformXPath() throws Exception {
		String body = run("dm_xml", 1, "$xml.createDocument(\"UTF-8\", false)$xml.addElement(\"list\", {"
				+ "$for(\"i\", $text.split($toString($items), \",\"), {$xml.addElement(\"item\", $toString($i))})})"
				+ "$=(@doc, $text.toString($xml.closeDocument(), \"UTF-8\"))"
				+ "$xml.transform($@doc, \"<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:output method='text'/><xsl:template match='/'><xsl:for-each select='list/item'>[<xsl:value-of select='.'/>]"
				+ "</xsl:for-each></xsl:template></xsl:stylesheet>\");count=$xml.evaluateXPathExpression($@doc, \"count(/list/item)\")", "items=a,b,c");
		assertEquals("[a][b][c];count=3", body);
		body = run("dm_xml_bad", 1, "$xml.transform(\"<a/>\", \"<xsl:stylesheet\")", null);
		assertContains(body, "XML document structures must start and end within the same entity");
	}
}
