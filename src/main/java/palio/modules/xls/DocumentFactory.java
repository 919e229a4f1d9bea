/*
 * Wraps a POI workbook in the ExcelDocument subclass for its format: HSSF workbooks get
 * XlsDocument, and XSSF workbooks get XlsxDocument.
 */
package palio.modules.xls;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DocumentFactory {
	
	/**
	 * Chooses the typed overload by the workbook's runtime class. Any workbook that is neither
	 * HSSF nor XSSF yields null, so callers must check the result.
	 */
	public static ExcelDocument createDocument(Workbook workbook) {
		if(workbook instanceof HSSFWorkbook) {
			return createDocument((HSSFWorkbook)workbook);
		} else if(workbook instanceof XSSFWorkbook) {
			return createDocument((XSSFWorkbook)workbook);
		}
		return null;
	}
	
	public static ExcelDocument createDocument(HSSFWorkbook workbook) {
		return new XlsDocument(workbook);
	}

	public static ExcelDocument createDocument(XSSFWorkbook workbook) {
		return new XlsxDocument(workbook);
	}
}
