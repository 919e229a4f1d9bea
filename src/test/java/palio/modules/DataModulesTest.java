/*
 * Runs the data modules from stored pages, some written in page markup and some as Groovy scripts
 * that get modules through palio.Groovy.module, and compares the rendered bodies. Tests first
 * create the tables, sequences, rows or files they need with ServerTestSupport.sql, script or
 * temporary directories, then pass names and paths to the page as request parameters. Most tests
 * then render a second page that misuses the module and check that the body contains the expected
 * error text. The cert and image tests go further: one runs the JDK keytool to build a
 * certificate, the other reads generated images back over HTTP through the image helper.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static palio.test.ServerTestSupport.assertContains;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import palio.test.ServerTestSupport;
import palio.test.ServerTestSupport.Response;

/** Data modules from pages: Sql, Beans, JSON, Xml, XBRL, SearchUtils, Crypto, Cert, History, Disk, Media, Mapper, Imager. */
public class DataModulesTest {

	/**
	 * Prepended to Groovy bodies so that p.getGlobalParam can read the request parameters.
	 */
	private static final String PARAMS = "def p = palio.Groovy.current(); ";

	@BeforeClass
	public static void start() throws Exception {
		ServerTestSupport.start();
	}

	@Test
	public void sqlReadWriteTransactionSequenceMetadataCopy() throws Exception {
		// Creates the table and sequence the sql page writes to, plus a second schema used as the
		// copy target.
		ServerTestSupport.sql("create table DM_ITEMS (ID numeric(12) primary key, NAME varchar(50), QTY numeric(12))",
				"create sequence DM_ITEMS_S", "create schema DMCOPY");
		// The first write takes id 1 for book*7, and the committed transaction takes id 2 for
		// pen*3. The failed transaction inserts id 10 twice, so the duplicate key rolls back
		// 'lost' as well, which is why exists is false and $try prints failed; first. copyTable
		// moves only rows with QTY > 4, which is book alone, so copied=1.
		String body = ServerTestSupport.page("dm_sql", 1, "$sql.write(\"insert into DM_ITEMS (ID, NAME, QTY) values (?, ?, ?)\", [$sql.getSequence(\"DM_ITEMS_S\"), $name, $toLong($qty)])"
				+ "$sql.transaction({$sql.write(\"insert into DM_ITEMS (ID, NAME, QTY) values (?, ?, ?)\", [$sql.getSequence(\"DM_ITEMS_S\"), \"pen\", 3])})"
				+ "$try({$sql.transaction({$sql.write(\"insert into DM_ITEMS (ID, NAME) values (10, 'lost')\")"
				+ "$sql.write(\"insert into DM_ITEMS (ID, NAME) values (10, 'twice')\")})}, {failed;})"
				+ "$for(\"row\", $sql.read(\"select ID, NAME, QTY from DM_ITEMS order by ID\"), {$=(@r, $getParamTable(\"row\"))$get($@r, 0)=$get($@r, 1)*$get($@r, 2);})"
				+ "exists=$sql.exists(\"select 1 from DM_ITEMS where NAME=?\", [\"lost\"]);"
				+ "cols=$for(\"c\", $sql.scanTable(\"palio\", \"dm_items\"), {$get($getParamTable(\"c\"), 1):$get($getParamTable(\"c\"), 2),});"
				+ "db=$sql.getConnectorType(\"dmcopy\");"
				+ "$sql.write(\"dmcopy\", \"create table DM_ITEMS (ID numeric(12) primary key, NAME varchar(50), QTY numeric(12))\")"
				+ "$sql.copyTable(\"palio\", \"dmcopy\", \"DM_ITEMS\", \"ID, NAME, QTY\", \"QTY > 4\", false)"
				+ "copied=$get($sql.readLine(\"dmcopy\", \"select count(*) from DM_ITEMS\"), 0)", "name=book&qty=7");
		assertEquals("failed;1=book*7;2=pen*3;exists=false;cols=id:numeric,name:character varying,qty:numeric,;db=POSTGRESQL;copied=1", body);

		// A bad column name brings PostgreSQL's own error message into the page.
		body = ServerTestSupport.page("dm_sql_bad", 1, "$sql.read(\"select NOSUCH from DM_ITEMS\")", null);
		assertContains(body, "column \"nosuch\" does not exist");
	}

	@Test
	public void beansFromAndToParams() throws Exception {
		// fromParams fills prop2 from t_prop2=Pierogi, and toParams copies it into o_prop2 before
		// set changes the bean. So $o_prop2 still shows Pierogi while get and toMap see Barszcz.
		String body = ServerTestSupport.page("dm_beans", 1, "$=(@b, $beans.getTestClass())$beans.fromParams(\"t_\", $@b, \"yyyy-MM-dd\")"
				+ "$beans.toParams(\"o_\", $@b)$beans.set($@b, \"prop2\", \"Barszcz\")"
				+ "$o_prop2;$beans.get($@b, \"prop2\");$get($beans.toMap($@b), \"prop2\")", "t_prop2=Pierogi");
		assertEquals("Pierogi;Barszcz;Barszcz", body);
		// Reading prop3 fails with the module's introspection error, whose text is checked in
		// Polish.
		body = ServerTestSupport.page("dm_beans_bad", 1, "$beans.get($beans.getTestClass(), \"prop3\")", null);
		assertContains(body, "B\u0142\u0105d introspekcji na klasie palio.modules.beans.TestClass");
		// a constant and a read-only property are no reason to fail the whole map
		body = ServerTestSupport.page("dm_beans_map", 101, "class DmMapBean { static final String KIND = 'k'; final String code = 'c'; String name = 'n' }\n"
				+ "def m = palio.Groovy.module('beans').toMap(new DmMapBean())\n"
				+ "print m.code + ';' + m.name + ';' + m.containsKey('KIND')", null);
		// The static constant KIND is left out of the map, while the read-only code and the plain
		// name both appear.
		assertEquals("c;n;false", body);
		// request parameters are strings; an absent one leaves a primitive as it was
		body = ServerTestSupport.page("dm_beans_typed", 101, "class DmTypedBean { int qty = 1; Integer count; boolean ok; double rate; long total = 9 }\n"
				+ "def b = new DmTypedBean()\n"
				+ "palio.Groovy.module('beans').fromParams('t_', b, null)\n"
				+ "print \"${b.qty};${b.count};${b.ok};${b.rate};${b.total}\"", "t_qty=3&t_count=4&t_ok=Y&t_rate=2.5");
		// t_ok=Y reads as true, t_count fills the boxed Integer, and total, with no t_total
		// parameter, keeps its 9.
		assertEquals("3;4;true;2.5;9", body);
	}

	@Test
	public void jsonRoundTrip() throws Exception {
		// toJSON then fromJSON into TestClass turns the two-element list in prop1 into an array of
		// length 2.
		String body = ServerTestSupport.page("dm_json", 101, PARAMS + "def json = palio.Groovy.module('json'); "
				+ "def text = json.toJSON([prop2: p.getGlobalParam('v'), prop1: ['a', 'b']]); "
				+ "def bean = json.fromJSON(text, palio.modules.beans.TestClass, null); print bean.prop2 + '/' + bean.prop1.length", "v=Zupa");
		assertEquals("Zupa/2", body);
		// '[1]' is a JSON array, not an object, so it cannot become a bean.
		body = ServerTestSupport.page("dm_json_bad", 101, "palio.Groovy.module('json').fromJSON('[1]', palio.modules.beans.TestClass, null)", null);
		assertContains(body, "A JSONObject text must begin with '{'");
	}

	@Test
	public void xmlBuildTransformXPath() throws Exception {
		// One item element is added per split parameter, and the closed document is turned into
		// text as UTF-8. The stylesheet prints each item in brackets, and XPath counts the 3
		// items.
		String body = ServerTestSupport.page("dm_xml", 1, "$xml.createDocument(\"UTF-8\", false)$xml.addElement(\"list\", {"
				+ "$for(\"i\", $text.split($toString($items), \",\"), {$xml.addElement(\"item\", $toString($i))})})"
				+ "$=(@doc, $toString($xml.closeDocument(), \"UTF-8\"))"
				+ "$xml.transform($@doc, \"<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:output method='text'/><xsl:template match='/'><xsl:for-each select='list/item'>[<xsl:value-of select='.'/>]"
				+ "</xsl:for-each></xsl:template></xsl:stylesheet>\");count=$xml.evaluateXPathExpression($@doc, \"count(/list/item)\")", "items=a,b,c");
		assertEquals("[a][b][c];count=3", body);
		// The missing closing parenthesis makes the XPath fail; the page shows the Polish
		// method-exception label and the exception class.
		body = ServerTestSupport.page("dm_xml_bad", 1, "$xml.evaluateXPathExpression(\"<a/>\", \"count(/a\")", null);
		assertContains(body, "Wyj\u0105tek w wywo\u0142aniu metody xml.evaluateXPathExpression", "XPathExpressionException");
	}

	@Test
	public void xbrlInstanceDocument() throws Exception {
		// Loads the module's tables before rows are added to them.
		ServerTestSupport.script("xbrl");
		// unit ids from 50 on, apart from the unit type's id 1
		ServerTestSupport.sql("insert into P_XBRL_PERIOD_TYPES values (5, 'forever')", "insert into P_XBRL_UNIT_TYPES values (1, 'measure')",
				"alter sequence P_XBRL_UNITS_S restart 50");
		// The context uses the period type 'forever' and the unit uses the unit type 'measure',
		// both inserted above. In the output the 2L becomes decimals="2", and the unit is written
		// before the context.
		String body = ServerTestSupport.page("dm_xbrl", 101, PARAMS + "def x = palio.Groovy.module('xbrl'), d = x.createInstanceDocument('UTF-8', 'report')\n"
				+ "x.addNamespace(d, 'pl', 'http://example.com/pl')\n"
				+ "x.addContext(d, 'c1', 'http://regon', p.getGlobalParam('regon'), 'forever', null, null, null)\n"
				+ "x.addUnit(d, 'u1', 'measure', 'iso4217:PLN', null)\n"
				+ "x.addElement(d, 1L, 'Revenue', 'c1', 'u1', 2L, p.getGlobalParam('amount'), 'pl')\n"
				+ "print x.getInstanceDocument(d)", "regon=123456785&amount=1500.00");
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><xbrl xmlns:pl=\"http://example.com/pl\" >"
				+ "<unit id=\"u1\"><measure>iso4217:PLN</measure></unit><context id=\"c1\"><entity><identifier scheme=\"http://regon\">123456785"
				+ "</identifier></entity><period><forever/></period></context>"
				+ "<pl:Revenue contextRef=\"c1\" decimals=\"2\" unitRef=\"u1\">1500.00</pl:Revenue></xbrl>", body);
		// 'weekly' is not in P_XBRL_PERIOD_TYPES, so addContext fails.
		body = ServerTestSupport.page("dm_xbrl_bad", 101, "def x = palio.Groovy.module('xbrl')\n"
				+ "x.addContext(x.createInstanceDocument('UTF-8', 'r'), 'c1', 's', 'v', 'weekly', null, null, null)", null);
		assertContains(body, "period type doesn't exist");
		// note decodes to "R&D <net>", which must come out escaped; with no context or unit the
		// element gets no attributes.
		body = ServerTestSupport.page("dm_xbrl_markup", 101, PARAMS + "def x = palio.Groovy.module('xbrl'), d = x.createInstanceDocument('UTF-8', 'r')\n"
				+ "x.addElement(d, 1L, 'Note', null, null, null, p.getGlobalParam('note'), null)\n"
				+ "print x.getInstanceDocument(d)", "note=R%26D+%3Cnet%3E");
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><xbrl ><Note>R&amp;D &lt;net&gt;</Note></xbrl>", body);
	}

	/**
	 * The timeout turns a soundex that never ends on these names into a failure; "Kowalska
	 * (Nowak)" yields one code for each name.
	 */
	@Test(timeout = 60000)
	public void dmSoundexOfBracketedAndLongNames() throws Exception {
		assertEquals("[578450 ; 675000]", ServerTestSupport.page("dm_soundex", 1, "$searchutils.dmSoundex($toString($a))", "a=Kowalska+%28Nowak%29"));
		// The long hyphenated name is only required to finish and give a bracketed result.
		assertTrue(ServerTestSupport.page("dm_soundex_long", 1, "$searchutils.dmSoundex(\"Jachcicki-Jaczewski\")", null).startsWith("["));
	}

	@Test
	public void searchUtilsAndCrypto() throws Exception {
		// Moskowitz and Moskovitz differ by one substituted letter, so the distance is 1.
		String body = ServerTestSupport.page("dm_search", 1, "$searchutils.levenshtein($toString($a), $toString($b));$searchutils.dmSoundex($toString($a))", "a=Moskowitz&b=Moskovitz");
		assertEquals("1;[645740]", body);
		// pair[0] and pair[1] sign and pair[2] and pair[3] verify. The SHA-256 of "abc" is the
		// standard test vector, and the signature verifies for "abc" but not for "abd"; the body
		// is lowercased so hex case does not matter.
		body = ServerTestSupport.page("dm_crypto", 101, PARAMS + "def c = palio.Groovy.module('crypto'), data = p.getGlobalParam('text').getBytes('UTF-8')\n"
				+ "def pair = c.generateKeyPair('RSA', 1024L), sig = c.signature(data, 'SHA256withRSA', ['RSA', pair[0], pair[1]] as Object[])\n"
				+ "print palio.modules.Util.toHexString(c.digest(data, 'SHA-256')) + ';' + c.checkSignature(sig, data, 'SHA256withRSA', ['RSA', pair[2], pair[3]] as Object[])"
				+ " + ';' + c.checkSignature(sig, 'abd'.getBytes(), 'SHA256withRSA', ['RSA', pair[2], pair[3]] as Object[])", "text=abc");
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad;true;false", body.toLowerCase());
		// An unknown digest name is rejected by the platform's MessageDigest lookup.
		body = ServerTestSupport.page("dm_crypto_bad", 1, "$crypto.digest($toBytes(\"abc\"), \"SHA-999\")", null);
		assertContains(body, "SHA-999 MessageDigest not available");
	}

	@Test
	public void certOfTheRequest() throws Exception {
		// The keystore and its PEM export live in a fresh temporary directory.
		File dir = Files.createTempDirectory("palio-cert").toFile();
		File store = new File(dir, "client.p12"), pem = new File(dir, "client.pem");
		// The key pair is valid for 30 days, so a check 60 days ahead must fail.
		keytool("-genkeypair", "-alias", "client", "-keyalg", "RSA", "-dname", "CN=Jan Kowalski, O=Palio", "-validity", "30",
				"-keystore", store.getPath(), "-storepass", "secret", "-storetype", "PKCS12");
		keytool("-exportcert", "-rfc", "-alias", "client", "-keystore", store.getPath(), "-storepass", "secret", "-file", pem.getPath());
		// The first print runs before any certificate is attached, giving false;null. The rest
		// runs after the request attribute is set: supplied, the subject name, valid now, not
		// valid in 60 days, and the same serial number.
		String body = ServerTestSupport.page("dm_cert", 101, PARAMS + "def cert = palio.Groovy.module('cert'); print \"${cert.isSupplied()};${cert.getEntityName()};\"\n"
				+ "def c = java.security.cert.CertificateFactory.getInstance('X.509').generateCertificate(new FileInputStream(p.getGlobalParam('pem')))\n"
				+ "// as the container sets it for a TLS client certificate\n"
				+ "palio.Instance.getCurrent().getRequest().setAttribute('javax.servlet.request.X509Certificate', [c] as java.security.cert.X509Certificate[])\n"
				+ "print \"${cert.isSupplied()};${cert.getEntityName()};${cert.isValid()};${cert.isValid(new Date() + 60)};${cert.getSerialNumber() == c.serialNumber.toString()}\"",
				"pem=" + pem.getPath());
		assertEquals("false;null;true;CN=Jan Kowalski,O=Palio;true;false;true", body);
	}

	/**
	 * Runs the keytool of the running JDK with the given arguments and fails the test unless it
	 * exits with 0.
	 */
	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, command, 1, args.length);
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@Test
	public void historyRecordsModification() throws Exception {
		// Creates the history module's tables before the table it will track.
		ServerTestSupport.script("history");
		ServerTestSupport.sql("create table DM_PEOPLE (ID numeric(12) primary key, NAME varchar(50))", "insert into DM_PEOPLE values (1, 'Ala')");
		// Both calls set NAME of row 1 to Ola; the history row read back holds old Ala, new Ola
		// and user 7.
		String body = ServerTestSupport.page("dm_history", 1, "$history.modifyH(\"DM_PEOPLE\", \"NAME\", 1, $toString($name), 7)"
				+ "$history.modifyH(\"DM_PEOPLE\", \"NAME\", 1, $toString($name), 7)"
				+ "$sql.readLine(\"select NAME from DM_PEOPLE where ID=1\");$sql.readLine(\"select OLD_VALUE, NEW_VALUE, CREATION_USER_ID, TOKEN from P_HISTORY\")", "name=Ola");
		assertEquals("[Ola];[Ala ; Ola ; 7 ; -2]", body);
		// recording into a table with no sequence fails, and the error names no_history_s in
		// PostgreSQL's lower case.
		body = ServerTestSupport.page("dm_history_bad", 1, "$history.recordChange(\"NO_HISTORY\", \"DM_PEOPLE\", \"NAME\", 1, \"a\", \"b\", 7)", null);
		assertContains(body, "no_history_s");
		// a blank value for an empty column is no change
		ServerTestSupport.sql("insert into DM_PEOPLE values (2, null)");
		// Row 2 has a null NAME, so writing '' to it must leave no history row for ID 2.
		body = ServerTestSupport.page("dm_history_blank", 101, "palio.Groovy.module('history').modifyH('DM_PEOPLE', 'NAME', 2L, '', 7L)\n"
				+ "print palio.Groovy.module('sql').readLine('select count(*) from P_HISTORY where ROW_ID=2')[0]", null);
		assertEquals("0", body);
	}

	@Test
	public void diskFiles() throws Exception {
		File dir = Files.createTempDirectory("palio-disk").toFile();
		// The gzip file holds "zipped" for decompressGZIP to unpack.
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dir, "b.gz")))) {
			out.write("zipped".getBytes("UTF-8"));
		}
		// Zażółć is 10 bytes in UTF-8 (Z and a take one byte each, the four Polish letters two
		// each), and the appended ! makes 11. ls with [ab].* matches a.txt, b.gz and b.txt.
		String body = ServerTestSupport.page("dm_disk", 1, "$disk.write($toString($f), $toString($t), \"UTF-8\")$disk.append($toString($f), \"!\", \"UTF-8\")"
				+ "$disk.readText($toString($f), \"UTF-8\");$disk.getSize($toString($f));"
				+ "$disk.decompressGZIP($toString($gz), $toString($out))$disk.readText($toString($out));$disk.ls($toString($d), \"[ab].*\")",
				"d=" + dir + "&f=" + dir + "/a.txt&t=Za\u017c\u00f3\u0142\u0107&gz=" + dir + "/b.gz&out=" + dir + "/b.txt");
		assertTrue(body, body.startsWith("Za\u017c\u00f3\u0142\u0107!;11;zipped;"));
		// The listing order is not fixed, so only the presence of each name is checked.
		assertContains(body, "a.txt", "b.gz", "b.txt");
		body = ServerTestSupport.page("dm_disk_bad", 1, "$disk.readText(\"/no/such/file\")", null);
		// A missing path is refused with the module's own message.
		assertContains(body, "It's not valid file");
	}

	@Test
	public void mediaContentUrlAndMimeTypes() throws Exception {
		// Adds a private mime type and a media row whose content is "media".
		ServerTestSupport.sql("insert into P_MIME_TYPES (ID, NAME, VALUE) values (9611, 'text', 'text/x-dm')",
				"insert into P_MEDIA (ID, CODE, NAME, FILE_NAME, P_MIME_TYPE_ID, LAST_UPDATED, DOC_SIZE, CONTENT, NO_CHECKSUM) "
						+ "values (9611, 'dm.txt', 'dm', 'dm.txt', 9611, now(), 5, 'media', 'N')");
		// An unknown mime type gives an empty result, which is why two semicolons follow
		// text/x-dm.
		String body = ServerTestSupport.page("dm_media", 1, "$toString($media.get(\"dm.txt\"));$media.getMimeTypeValue($media.getMimeTypeId(\"text/x-dm\", false));"
				+ "$media.getMimeTypeId(\"text/x-none\", false);$media.url(\"dm.txt\")", null);
		assertTrue(body, body.startsWith("media;text/x-dm;;"));
		// The media address runs from html.media to the end of the body, and &amp; is turned back
		// into & before the request.
		Response media = ServerTestSupport.get(body.substring(body.indexOf("html.media")).replace("&amp;", "&"));
		assertEquals(media.toString(), "media", media.body);
		body = ServerTestSupport.page("dm_media_bad", 1, "$media.get(\"no.such\")", null);
		// An unknown code names the element type and the code in the error.
		assertContains(body, "There is no such element: type = 3, code = no.such");
	}

	@Test
	public void mapperAndImager() throws Exception {
		// The region's points (0,0), (100,0) and (100,50) come out as 5 55, 105 55 and 105 5. So x
		// gains 5, y is flipped inside a height of 60, and the map keeps its width of 110.
		String body = ServerTestSupport.page("dm_mapper", 1, "$mapper.createNavMap(\"m1\", 110, \"ffffff\", \"000000\", false, "
				+ "{$mapper.addRegion(\"North\", \"n.html\", \"M 0 0 L 100 0 L 100 50\", \"ff0000\", \"null\", \"N\")})"
				+ "|$mapper.distance(52.23, 21.01, 50.06, 19.94)", null);
		assertContains(body, "<map name=\"m1\">\n<area shape=\"poly\" alt=\"North\" title=\"North\" href=\"n.html\" coords=\"5 55 105 55 105 5\">", "width=\"110\" height=\"60\" usemap=\"#m1\"", "|252.");
		assertEquals(110, image(body).getWidth());
		// "zz" is not hexadecimal, so parsing the colour fails.
		body = ServerTestSupport.page("dm_mapper_bad", 1, "$mapper.createMap(\"m2\", 100, \"zz0000\", \"000000\", false, {})", null);
		assertContains(body, "For input string: \"zz\"");

		File png = File.createTempFile("palio-image", ".png");
		// A blank 200x100 PNG is the input for createImage and resize.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
		body = ServerTestSupport.page("dm_imager", 1, "$=(@img, $imager.resize($imager.createImage($disk.read($toString($f)), \"png\"), $toLong($w), $toLong($h)))"
				+ "$imager.imageSize($@img);$imager.imageURL($@img, \"png\")", "f=" + png + "&w=40&h=20");
		// imageSize reports the resized 40x20 before the image itself is fetched.
		assertTrue(body, body.startsWith("[40 ; 20];"));
		BufferedImage resized = image(body);
		assertEquals(40, resized.getWidth());
		assertEquals(20, resized.getHeight());
		// Bytes that are not an image are rejected for the gif format.
		body = ServerTestSupport.page("dm_imager_bad", 1, "$imager.createImage($toBytes(\"x\"), \"gif\")", null);
		assertContains(body, "UnsupportedFormatException");
	}

	/** The image of the html.imgbuff address in a page. */
	private static BufferedImage image(String body) throws Exception {
		// Starts at html.imgbuff, the first image address in the page.
		String src = body.substring(body.indexOf("html.imgbuff"));
		// The address ends at the next quote, or at the end of the body if there is none, and
		// &amp; is turned back into &.
		src = src.substring(0, src.indexOf('"') > 0 ? src.indexOf('"') : src.length()).replace("&amp;", "&");
		// The relative address is resolved against the server's base URL before the image is read.
		URL url = new URL(ServerTestSupport.url(""), src);
		return ImageIO.read(url);
	}
}
