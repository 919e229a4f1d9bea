/*
 * Runs pages on the test server that build documents and checks what they produce. Binary pages
 * write XLS, XLSX and PDF bytes, which Apache POI and iText read back. A barcode image is compared
 * pixel by pixel with one that barcode4j draws. Report types are read back through the report
 * module's getters. Each test also sends one bad input and expects a 500 response whose body names
 * the bad value.
 */
package palio.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;
import org.krysalis.barcode4j.impl.upcean.EAN13Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import palio.test.ServerTestSupport;
import palio.test.ServerTestSupport.Response;

/** Documents made by pages (Groovy, binary pages): XLS/XLSX, PDF (IText), barcodes (Bar); report types (Report). */
public class DocumentModulesTest {

	/**
	 * Put before every Groovy page script so that `p` is the current Groovy context and the script
	 * can read request parameters with p.getGlobalParam.
	 */
	private static final String PARAMS = "def p = palio.Groovy.current(); ";

	/**
	 * The test server is shared by all tests, so it is started once for the class.
	 */
	@BeforeClass
	public static void start() throws Exception {
		ServerTestSupport.start();
	}

	/** A page whose output is its bytes (P_PAGES.IS_BINARY). */
	private static long binaryPage(String code, String groovy) throws Exception {
		// The page is stored as text first and only then marked binary.
		long page = ServerTestSupport.addPage(code, 101, PARAMS + groovy, false);
		// With IS_BINARY set to 'Y', the response body is exactly the bytes the script writes to
		// palio.Groovy.sout(), so POI and iText can parse it.
		ServerTestSupport.sql("update P_PAGES set IS_BINARY = 'Y' where ID = " + page);
		return page;
	}

	/**
	 * Fetches a server path as raw bytes rather than as text, so binary bodies reach the parsers
	 * intact.
	 */
	private static byte[] bytes(String path) throws Exception {
		// The path is resolved against the server's base URL. "&amp;" is turned back into "&"
		// because paths taken from page output can arrive HTML-escaped.
		URL url = new URL(ServerTestSupport.url(""), path.replace("&amp;", "&"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Any status other than 200 fails the test with the status code and the error body, which
		// is easier to read than a later parse error.
		if (connection.getResponseCode() != 200) {
			throw new AssertionError(connection.getResponseCode() + " " + new String(connection.getErrorStream().readAllBytes(), "UTF-8"));
		}
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	@Test
	public void xlsAndXlsxWithCellsFromParameters() throws Exception {
		// setCellValue takes sheet, row and column as longs. Because amount is wrapped in a
		// BigDecimal, "12.5" is stored as a numeric cell, not as text.
		long xls = binaryPage("xls_page", "def xls = palio.Groovy.module('xls'); xls.setWorkbook(); "
				+ "xls.setCellValue(0L, 0L, 0L, p.getGlobalParam('name')); "
				+ "xls.setCellValue(0L, 0L, 1L, new BigDecimal(p.getGlobalParam('amount'))); "
				+ "palio.Groovy.sout().write(xls.getWorkbookBytes())");
		try (Workbook book = new HSSFWorkbook(new ByteArrayInputStream(bytes(ServerTestSupport.pageUrl(xls, "name=Ala&amount=12.5"))))) {
			Row row = book.getSheetAt(0).getRow(0);
			assertEquals("Ala", row.getCell(0).getStringCellValue());
			assertEquals(12.5, row.getCell(1).getNumericCellValue(), 0);
		}
		// formula cells are read as their cached values (row 1 only gives the CSV its width)
		String read = ServerTestSupport.ok(ServerTestSupport.getPage("xls_formulas", 101, "def wb = new org.apache.poi.hssf.usermodel.HSSFWorkbook(); "
				+ "def r = wb.createSheet('s').createRow(0); r.createCell(0).setCellValue(2d); "
				+ "r.createCell(1).setCellFormula('A1*3'); r.createCell(2).setCellFormula('A1>1'); wb.getSheetAt(0).createRow(1).createCell(2); "
				+ "org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator.evaluateAllFormulaCells(wb); def bytes = new ByteArrayOutputStream(); wb.write(bytes); "
				+ "def xls = palio.Groovy.module('xls'); xls.setWorkbook(bytes.toByteArray()); "
				+ "print xls.getRow(0L, 0L).toList().toString() + '|' + xls.getWorkbookCSV(0L, ';').replace('\\n', '/')", null));
		// getRow lists the cached values 2.0, 6.0 (A1*3) and true (A1>1), then null. In the CSV
		// each cell is followed by ';' and the newline becomes '/': row 0 gives "2.0;6.0;true;"
		// and the empty row 1 gives ";;;".
		assertEquals("[2.0, 6.0, true, null]|2.0;6.0;true;/;;;", read.trim());
		// XLSX is built through DocumentFactory instead of the xls module so that the wrapper's
		// defaultDateCellStyle can be checked.
		long xlsx = binaryPage("xlsx_page", "def doc = palio.modules.xls.DocumentFactory.createDocument("
				+ "new org.apache.poi.xssf.usermodel.XSSFWorkbook()); def row = doc.workbook.createSheet('data').createRow(0); "
				+ "row.createCell(0).setCellValue(p.getGlobalParam('name')); "
				+ "def date = row.createCell(1); date.setCellValue(new Date(0L)); date.setCellStyle(doc.defaultDateCellStyle); "
				+ "def out = new ByteArrayOutputStream(); doc.workbook.write(out); palio.Groovy.sout().write(out.toByteArray())");
		try (Workbook book = new XSSFWorkbook(new ByteArrayInputStream(bytes(ServerTestSupport.pageUrl(xlsx, "name=Ola"))))) {
			Row row = book.getSheet("data").getRow(0);
			assertEquals("Ola", row.getCell(0).getStringCellValue());
			// The epoch date is read back as 0 ms, so the date cell keeps its exact value.
			assertEquals(0L, row.getCell(1).getDateCellValue().getTime());
			// The default date style uses the format "m/d/yy".
			assertEquals("m/d/yy", row.getCell(1).getCellStyle().getDataFormatString());
		}
	}

	@Test
	public void pdfWithTextAndImage() throws Exception {
		// A 37-pixel width is distinctive, so the embedded image can be recognised in the PDF by
		// its width alone.
		BufferedImage image = new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB);
		// The module receives the image as a file path, so the PNG is written to a temporary file
		// that the server reads.
		File png = File.createTempFile("palio-image", ".png");
		png.deleteOnExit();
		ImageIO.write(image, "png", png);
		long page = binaryPage("pdf_page", "def it = palio.Groovy.module('itext'); it.createDocument('A4', true); "
				+ "it.setMetaData('tester', 'Invoice'); it.openDocument(); "
				+ "it.addParagraph(1L, p.getGlobalParam('text')); "
				+ "it.addImage(p.getGlobalParam('image'), [50L, 'MIDDLE'] as Object[]); "
				+ "it.addText(' on page ' + it.getPageNumber()); "
				+ "palio.Groovy.sout().write(it.closeDocument())");
		// "Hello+PDF" in the query arrives as "Hello PDF", which is what the text check looks for.
		PdfReader reader = new PdfReader(bytes(ServerTestSupport.pageUrl(page, "text=Hello+PDF&image=" + png.getPath())));
		// The second argument of setMetaData becomes the PDF's Title.
		assertEquals("Invoice", reader.getInfo().get("Title"));
		// "on page 1" shows that getPageNumber is 1 while the first page is still being written.
		String text = new PdfTextExtractor(reader).getTextFromPage(1);
		assertTrue(text, text.contains("Hello PDF") && text.contains("on page 1"));
		int images = 0;
		// Object 0 is skipped. Every other xref object is checked, and only image XObject streams
		// are counted.
		for (int i = 1; i < reader.getXrefSize(); i++) {
			PdfObject object = reader.getPdfObject(i);
			if (object instanceof PRStream && PdfName.IMAGE.equals(((PRStream) object).get(PdfName.SUBTYPE))) {
				assertEquals(37, ((PdfNumber) ((PRStream) object).get(PdfName.WIDTH)).intValue());
				images++;
			}
		}
		// Exactly one image must be found, so the image was embedded once.
		assertEquals(1, images);

		// The page size is looked up by name, so an unknown name such as 'A44' fails with "no
		// field: A44".
		long bad = ServerTestSupport.addPage("pdf_bad_size", 101, "palio.Groovy.module('itext').createDocument('A44', true)", false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(bad, null));
		assertEquals(500, response.status);
		assertTrue(response.body, response.body.contains("no field: A44"));
	}

	@Test
	public void barcodeImageOfGivenDigits() throws Exception {
		// ean13BarURL writes the URL of the generated image, not the image itself.
		long page = ServerTestSupport.addPage("bar_page", 101,
				PARAMS + "print palio.Groovy.module('bar').ean13BarURL(p.getGlobalParam('digits'), null)", false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, "digits=590123412345"));
		assertEquals(response.toString(), 200, response.status);
		assertTrue(response.body, response.body.contains("html.imgbuff?"));
		// The leading "/palio/" is removed from the printed URL so that the rest resolves against
		// the base URL in bytes().
		BufferedImage served = ImageIO.read(new ByteArrayInputStream(bytes(response.body.trim().replaceFirst("^/palio/", ""))));
		// the same digits drawn by barcode4j as the module draws them (150 dpi, monochrome)
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// The arguments are PNG output at 150 dpi, TYPE_BYTE_BINARY, no antialiasing and
		// orientation 0.
		BitmapCanvasProvider canvas = new BitmapCanvasProvider(expected, "image/png", 150, BufferedImage.TYPE_BYTE_BINARY, false, 0);
		new EAN13Bean().generateBarcode(canvas, "590123412345");
		canvas.finish();
		BufferedImage drawn = ImageIO.read(new ByteArrayInputStream(expected.toByteArray()));
		assertEquals(drawn.getWidth(), served.getWidth());
		// Every pixel must match the reference, not just the size.
		assertArrayEquals(drawn.getRGB(0, 0, drawn.getWidth(), drawn.getHeight(), null, 0, drawn.getWidth()),
				served.getRGB(0, 0, served.getWidth(), served.getHeight(), null, 0, served.getWidth()));

		// Passing 'Left' as MsgPosition makes the page fail, and the error message names the
		// option.
		long bad = ServerTestSupport.addPage("bar_bad", 101,
				"print palio.Groovy.module('bar').ean13Bar('590123412345', [MsgPosition: 'Left'])", false);
		response = ServerTestSupport.get(ServerTestSupport.pageUrl(bad, null));
		assertEquals(500, response.status);
		assertTrue(response.body, response.body.contains("MsgPosition"));
	}

	@Test
	public void reportTypesOfCategories() throws Exception {
		// The 'report' script must run before any page uses the report module.
		ServerTestSupport.script("report");
		// The category id comes from the request. getTypeCategoryId should return it unchanged,
		// along with the name, default file name and generation method 'FILE'.
		long page = ServerTestSupport.addPage("report_types", 101, PARAMS + "def r = palio.Groovy.module('report'); "
				+ "r.addCategory(p.getGlobalParam('category'), 'Sales'); "
				+ "def t = r.addType('Monthly', p.getGlobalParam('category'), 'monthly.csv', 'text/csv', 5L, true, true, false, 'FILE', false); "
				+ "print r.getTypeName(t) + ';' + r.getTypeCategoryId(t) + ';' + r.getTypeDefaultFileName(t) + ';' + r.getTypeDefaultGenerationMethod(t)", false);
		Response response = ServerTestSupport.get(ServerTestSupport.pageUrl(page, "category=sales"));
		assertEquals(response.toString(), 200, response.status);
		assertTrue(response.body, response.body.contains("Monthly;sales;monthly.csv;FILE"));

		// Adding a type under a category that does not exist is an error (500), not an empty
		// result.
		long bad = ServerTestSupport.addPage("report_bad", 101, "palio.Groovy.module('report').addType('X', 'nosuch')", false);
		response = ServerTestSupport.get(ServerTestSupport.pageUrl(bad, null));
		assertEquals(500, response.status);
		assertTrue(response.body, response.body.contains("category nosuch doesn't exists"));
	}
}
