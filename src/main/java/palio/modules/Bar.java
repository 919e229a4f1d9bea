package palio.modules;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.krysalis.barcode4j.BaselineAlignment;
import org.krysalis.barcode4j.ChecksumMode;
import org.krysalis.barcode4j.HumanReadablePlacement;
import org.krysalis.barcode4j.impl.AbstractBarcodeBean;
import org.krysalis.barcode4j.impl.codabar.CodabarBean;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.impl.code39.Code39Bean;
import org.krysalis.barcode4j.impl.datamatrix.DataMatrixBean;
import org.krysalis.barcode4j.impl.datamatrix.SymbolShapeHint;
import org.krysalis.barcode4j.impl.int2of5.Interleaved2Of5Bean;
import org.krysalis.barcode4j.impl.postnet.POSTNETBean;
import org.krysalis.barcode4j.impl.upcean.EAN13Bean;
import org.krysalis.barcode4j.impl.upcean.EAN8Bean;
import org.krysalis.barcode4j.impl.upcean.UPCABean;
import org.krysalis.barcode4j.impl.upcean.UPCEBean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;
import palio.pelements.buffered.PBufferedImage;

/**
 * Obs³uga kodów kreskowych.
 */
public class Bar extends Module {

    /**
     * Wersja modu³u.
     */
    private static final String VERSION = "1.2.0";

    static {
        // Runs once when the class is initialised and registers this class under the module name
        // "bar".
        ModuleManager.registerModule("bar", palio.modules.Bar.class, 2);
    }

    public Bar(Instance i, Properties modProp) {
        super(i, modProp);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    /**
     * Domyœlna rozdzielczoœæ kreskowca w DPI.
     */
    private static final int DEFAULT_RESOLUTION_DPI = 150;

    /**
     * Domyœlna orientacja kreskowca.
     */
    private static final int DEFAULT_ORIENTATION = 0;

    /**
     * Domyœlnie nie antialiasujemy.
     */
    private static final boolean DEFAULT_ANTI_ALIAS = false;

    /**
     * Generuje kod kreskowy Code 3/9.
     * @param content zawartoœæ, jaka ma siê znaleŸæ w kreskowcu
     * @param params
     *            <pre>
     * mapa parametrów umo¿liwiaj¹cych konfiguracjê kodu ()
     * * DisplayChecksum
     *     true / false Boolean - Display the check digit?
     * * WideFactor
     *     3 Double Ratio between wide and narrow bars (Default: 3)
     * * DisplayStartStop
     *     true Boolean Display start/stop symbols? (Default: true)
     * * IntercharGapWidth
     *     1 Double - The inter-character gap, expressed in <em>module</em> widths.
     *           The default value is 1.
     * * ChecksumMode
     *     Auto | Ignore | Add | Check String Defines how the checksum is handled. Ignore means that any checksum is just sent along if present. Add will force adding a checksum. Check will force the checksum to be validated. Auto means true for input, Add for output. (Default: Auto)
     *  * ogólne
     * * BarHeight Double Height of the bars
     * * QuietZone Double Width of the quiet zone
     * * FontSize Double <strong>DEPRECATED.</strong> Default height of the bars.
     * * Height Double Default height of the bars.
     * * ModuleWidth Double Module width. The value is not supposed to exactly match the actually attained width.
     * * FontName String Name of the human-readable font.
     * * MsgPosition
     *            None | Top | Bottom String Position of the human-readable text.
     *  * parametry bitmapy
     * * AntiAlias Boolean Enables anti-aliasing on the bitmap image. Large barcodes with many modules add the danger of creating image artifacts through scaling. Anti-aliasing smoothes this out. However, anti-aliasing has the drawback of blurring sharp edges in small images (small resolution, small barcode height) because of the smoothing of the edges. This can make the bitmap image look worse than a non anti-aliased image. (Default: <strong>false</strong>)
     * * Resolution Integer Default resolution in dpi (Default: <strong>150</strong>)
     * * Orientation Integer Orientation (0, 90, 180, 270) (Default: <strong>0</strong>)
     * </pre>
     * @return content kodu kreskowego
     * @throws java.io.IOException
     *             jeœli nie uda siê zapisaæ zawartoœci obrazu.
     */
    public byte[] code39Bar(String content, Map<String, Object> params)
            throws IOException {
        // A new bean is created on every call, so options from one call never carry over to the
        // next.
        Code39Bean bean = new Code39Bean();
        if (params != null) {
            // Shared options are applied first and the Code 39-specific ones after. Each option is
            // applied only when its key is present, so an absent key keeps the bean's own default.
            // A present key with a null value throws instead.
            setGenericParams(bean, params);
            if (params.containsKey("DisplayChecksum"))
                bean.setDisplayChecksum((Boolean) params.get("DisplayChecksum"));
            if (params.containsKey("WideFactor"))
                bean.setWideFactor(((Number) params.get("WideFactor"))
                        .doubleValue());
            if (params.containsKey("DisplayStartStop"))
                bean.setDisplayStartStop((Boolean) params
                        .get("DisplayStartStop"));
            if (params.containsKey("IntercharGapWidth"))
                bean.setIntercharGapWidth(((Number) params
                        .get("IntercharGapWidth")).doubleValue());
            if (params.containsKey("ChecksumMode")) {
                // A non-String value throws ClassCastException. A null value matches none of the
                // names and ends in IllegalArgumentException. Matching is case-sensitive, so
                // "auto" is rejected as well.
                String checksumMode = ((String) params.get("ChecksumMode"));
                if ("Auto".equals(checksumMode))
                    bean.setChecksumMode(ChecksumMode.CP_AUTO);
                else if ("Ignore".equals(checksumMode))
                    bean.setChecksumMode(ChecksumMode.CP_IGNORE);
                else if ("Add".equals(checksumMode))
                    bean.setChecksumMode(ChecksumMode.CP_ADD);
                else if ("Check".equals(checksumMode))
                    bean.setChecksumMode(ChecksumMode.CP_CHECK);
                else
                    throw new IllegalArgumentException("ChecksumMode");
            }
        }
        // params goes to barContent as well, because the bitmap options are read there, not here.
        return barContent(bean, content, params);
    }

    /**
     * Generuje kod kreskowy Code 128.
     * @param content zawartoœæ, jaka ma siê znaleŸæ w kreskowcu
     * @param params mapa parametrów umo¿liwiaj¹cych konfiguracjê kodu()
     * @return content kodu kreskowego
     * @throws java.io.IOException jeœli nie uda siê zapisaæ zawartoœci obrazu.
     */
    public byte[] code128Bar(String content, Map<String, Object> params)
            throws IOException {

        Code128Bean bean = new Code128Bean();
        // Code 128 takes only the shared options. A null params map renders with the bean defaults
        // and the module's 150 DPI, no anti-alias and orientation 0.
        if (params != null) {
            setGenericParams(bean, params);
        }
        return barContent(bean, content, params);
    }

    /**
     * Generuje kod kreskowy ?pleciony? (Interleaved) 2/5.
     * * DisplayChecksum true / false Boolean - Display the check digit?
     * * WideFactor 3 Double Ratio between wide and narrow bars (Default: 3)
     * * ChecksumMode Auto | Ignore | Add | Check String Defines how the checksum is
     * handled. Ignore means that any checksum is just sent along if present.
     * Add will force adding a checksum. Check will force the checksum to be
     * validated. Auto means true for input, Add for output. (Default: Auto)
     * @param content zawartoœæ, jaka ma siê znaleŸæ w kreskowcu
     * @param params mapa parametrów umo¿liwiaj¹cych konfiguracjê kodu()
     * @return content kodu kreskowego
     * @throws java.io.IOException jeœli nie uda siê zapisaæ zawartoœci obrazu.
     */
    public byte[] inter25Bar(String content, Map<String, Object> params)
            throws IOException {

        Interleaved2Of5Bean bean = new Interleaved2Of5Bean();
        if (params != null) {
            setGenericParams(bean, params);
            if (params.containsKey("DisplayChecksum"))
                bean.setDisplayChecksum((Boolean) params.get("DisplayChecksum"));
            if (params.containsKey("WideFactor"))
                bean.setWideFactor(((Number) params.get("WideFactor"))
                        .doubleValue());

            // The checksum names and their handling are the same as in code39Bar. An unknown value
            // rejects the whole call.
            if (params.containsKey("ChecksumMode")) {
                String checksumMode = ((String) params.get("ChecksumMode"));
                if ("Auto".equals(checksumMode))
                    bean.setChecksumMode(ChecksumMode.CP_AUTO);
                else if ("Ignore".equals(checksumMode))
                    bean.setChecksumMode(ChecksumMode.CP_IGNORE);
                else if ("Add".equals(checksumMode))
                    bean.setChecksumMode(ChecksumMode.CP_ADD);
                else if ("Check".equals(checksumMode))
                    bean.setChecksumMode(ChecksumMode.CP_CHECK);
                else
                    throw new IllegalArgumentException("ChecksumMode");
            }
        }
        return barContent(bean, content, params);
    }

    /**
     * Generuje kod kreskowy Codabar.
     * <ul>
     * <li><strong>WideFactor </strong>
     * <p>
     * 3 <strong>Double </strong> Ratio between wide and narrow bars (Default:
     * 3)
     * </p>
     * <li><strong>ChecksumMode </strong>
     * <p>
     * Auto | Ignore | Add | Check <strong>String </strong> Defines how the checksum is
     * handled. Ignore means that any checksum is just sent along if present.
     * Add will force adding a checksum. Check will force the checksum to be
     * validated. Auto means true for input, Add for output. (Default: Auto)
     * </p>
     * </ul>
     * @param content zawartoœæ, jaka ma siê znaleŸæ w kreskowcu
     * @param params mapa parametrów umo¿liwiaj¹cych konfiguracjê kodu()
     * @return content kodu kreskowego
     * @throws java.io.IOException jeœli nie uda siê zapisaæ zawartoœci obrazu.
     */
    public byte[] codaBar(String content, Map<String, Object> params)
            throws IOException {

        CodabarBean bean = new CodabarBean();
        if (params != null) {
            setGenericParams(bean, params);
            if (params.containsKey("WideFactor"))
                bean.setWideFactor(((Number) params.get("WideFactor"))
                        .doubleValue());
            // The names are the same as in code39Bar. Codabar exposes no DisplayChecksum option
            // here, only WideFactor and ChecksumMode beyond the shared ones.
            if (params.containsKey("ChecksumMode")) {
                String checksumMode = ((String) params.get("ChecksumMode"));
                if ("Auto".equals(checksumMode))
                    bean.setChecksumMode(ChecksumMode.CP_AUTO);
                else if ("Ignore".equals(checksumMode))
                    bean.setChecksumMode(ChecksumMode.CP_IGNORE);
                else if ("Add".equals(checksumMode))
                    bean.setChecksumMode(ChecksumMode.CP_ADD);
                else if ("Check".equals(checksumMode))
                    bean.setChecksumMode(ChecksumMode.CP_CHECK);
                else
                    throw new IllegalArgumentException("ChecksumMode");
            }
        }
        return barContent(bean, content, params);
    }

    /**
     * Generuje kod kreskowy POSTNET.
     * <ul>
     * <li><strong>DisplayChecksum</strong>
     * <p>
     * true / false Boolean - Display the check digit?
     * </p>
     * <li><strong>ShortBarHeight</strong>
     * <p>
     * <strong>Double</strong> Height of the short (half) bar
     * </p>
     * <li><strong>IntercharGapWidth</strong>
     * <p>
     * 1 <strong>Double</strong> The inter-character gap, expressed in
     * <em>module</em> widths. The default value is 1.
     * </p>
     * <li><strong>BaselinePosition</strong>
     * <p>
     * Top | Bottom <strong>String</strong> Position of bars on the baseline
     * <li><strong>ChecksumMode</strong>
     * <p>
     * Auto | Ignore | Add | Check <strong>String</strong> Defines how the checksum is
     * handled. Ignore means that any checksum is just sent along if present.
     * Add will force adding a checksum. Check will force the checksum to be
     * validated. Auto means true for input, Add for output. (Default: Auto)
     * </p>
     * </ul>
     * @param content zawartoœæ, jaka ma siê znaleŸæ w kreskowcu
     * @param params mapa parametrów umo¿liwiaj¹cych konfiguracjê kodu()
     * @return content kodu kreskowego
     * @throws java.io.IOException jeœli nie uda siê zapisaæ zawartoœci obrazu.
     */
    public byte[] postnetBar(String content, Map<String, Object> params)
            throws IOException {

        POSTNETBean bean = new POSTNETBean();
        if (params != null) {
            setGenericParams(bean, params);
            if (params.containsKey("DisplayChecksum"))
                bean.setDisplayChecksum((Boolean) params.get("DisplayChecksum"));
            if (params.containsKey("ShortBarHeight"))
                bean.setShortBarHeight(((Number) params.get("ShortBarHeight"))
                        .doubleValue());
            if (params.containsKey("IntercharGapWidth"))
                bean.setIntercharGapWidth(((Number) params
                        .get("IntercharGapWidth")).doubleValue());
            // Only "Top" and "Bottom" are accepted, case-sensitively. Any other value, including
            // null, throws IllegalArgumentException before rendering starts.
            if (params.containsKey("BaselinePosition")) {
                String position = ((String) params.get("BaselinePosition"));
                if ("Top".equals(position))
                    bean.setBaselinePosition(BaselineAlignment.ALIGN_TOP);
                else if ("Bottom".equals(position))
                    bean.setBaselinePosition(BaselineAlignment.ALIGN_BOTTOM);
                else
                    throw new IllegalArgumentException("BaselinePosition");
            }
            if (params.containsKey("ChecksumMode")) {
                String checksumMode = ((String) params.get("ChecksumMode"));
                if ("Auto".equals(checksumMode))
                    bean.setChecksumMode(ChecksumMode.CP_AUTO);
                else if ("Ignore".equals(checksumMode))
                    bean.setChecksumMode(ChecksumMode.CP_IGNORE);
                else if ("Add".equals(checksumMode))
                    bean.setChecksumMode(ChecksumMode.CP_ADD);
                else if ("Check".equals(checksumMode))
                    bean.setChecksumMode(ChecksumMode.CP_CHECK);
                else
                    throw new IllegalArgumentException("ChecksumMode");
            }
        }

        return barContent(bean, content, params);

    }

    /**
     * Generuje kod kreskowy EAN8
     * @param content zawartoœæ, jaka ma siê znaleŸæ w kreskowcu
     * @param params mapa parametrów umo¿liwiaj¹cych konfiguracjê kodu()
     * @return content kodu kreskowego
     * @throws java.io.IOException jeœli nie uda siê zapisaæ zawartoœci obrazu.
     */
    public byte[] ean8Bar(String content, Map<String, Object> params)
            throws IOException {

        EAN8Bean bean = new EAN8Bean();
        if (params != null) {
            setGenericParams(bean, params);
        }
        return barContent(bean, content, params);
    }

    /**
     * Generuje kod kreskowy EAN13
     * @param content zawartoœæ, jaka ma siê znaleŸæ w kreskowcu
     * @param params mapa parametrów umo¿liwiaj¹cych konfiguracjê kodu()
     * @return content kodu kreskowego
     * @throws java.io.IOException jeœli nie uda siê zapisaæ zawartoœci obrazu.
     */
    public byte[] ean13Bar(String content, Map<String, Object> params)
            throws IOException {

        EAN13Bean bean = new EAN13Bean();
        if (params != null) {
            setGenericParams(bean, params);
        }
        return barContent(bean, content, params);
    }

    /**
     * Generuje kod kreskowy UPCA
     * @param content zawartoœæ, jaka ma siê znaleŸæ w kreskowcu
     * @param params mapa parametrów umo¿liwiaj¹cych konfiguracjê kodu()
     * @return content kodu kreskowego
     * @throws java.io.IOException jeœli nie uda siê zapisaæ zawartoœci obrazu.
     */
    public byte[] upcaBar(String content, Map<String, Object> params)
            throws IOException {

        UPCABean bean = new UPCABean();
        if (params != null) {
            setGenericParams(bean, params);
        }
        return barContent(bean, content, params);
    }

    /**
     * Generuje kod kreskowy UPCE
     * @param content zawartoœæ, jaka ma siê znaleŸæ w kreskowcu
     * @param params mapa parametrów umo¿liwiaj¹cych konfiguracjê kodu()
     * @return content kodu kreskowego
     * @throws java.io.IOException jeœli nie uda siê zapisaæ zawartoœci obrazu.
     */
    public byte[] upceBar(String content, Map<String, Object> params)
            throws IOException {

        UPCEBean bean = new UPCEBean();
        if (params != null) {
            setGenericParams(bean, params);
        }
        return barContent(bean, content, params);
    }

    /**
     * Generuje kod kreskowy DataMatrix
     * <ul>
     * <li>
     * <p>
     * <strong>Shape</strong> -
     * Square|Rectangle|None przy czym None oznacza, ¿e
     * kszta³t jest dowolny
     * </p>
     * </ul>
     * @param content zawartoœæ, jaka ma siê znaleŸæ w kreskowcu
     * @param params mapa parametrów umo¿liwiaj¹cych konfiguracjê kodu()
     * @return content kodu kreskowego
     * @throws java.io.IOException jeœli nie uda siê zapisaæ zawartoœci obrazu.
     */
    public byte[] dataMatrixBar(String content, Map<String, Object> params)
            throws IOException {

        // Among the generators here, DataMatrix is the only two-dimensional symbol. The shared bar
        // options are still applied to it through AbstractBarcodeBean.
        DataMatrixBean bean = new DataMatrixBean();
        if (params != null) {
            setGenericParams(bean, params);
            if (params.containsKey("Shape")) {
                String hint = ((String) params.get("Shape"));
                // Unlike the other named options, an unrecognised or null Shape does not throw.
                // The bean simply keeps its current shape setting.
                if ("None".equals(hint))
                    bean.setShape(SymbolShapeHint.FORCE_NONE);
                else if ("Square".equals(hint))
                    bean.setShape(SymbolShapeHint.FORCE_SQUARE);
                else if ("Rectangle".equals(hint))
                    bean.setShape(SymbolShapeHint.FORCE_RECTANGLE);
            }
        }
        return barContent(bean, content, params);
    }

    /**
     * Each *BarURL method renders the same image as its byte[] counterpart and stores it in the
     * p-buffer. It returns an address instead of the PNG bytes and throws the same exceptions.
     */
    public String code39BarURL(String content, Map<String, Object> params)
            throws IOException {
        return barURL(code39Bar(content, params));
    }

    public String code128BarURL(String content, Map<String, Object> params)
            throws IOException {
        return barURL(code128Bar(content, params));
    }

    public String inter25BarURL(String content, Map<String, Object> params)
            throws IOException {
        return barURL(inter25Bar(content, params));
    }

    public String codaBarURL(String content, Map<String, Object> params)
            throws IOException {
        return barURL(codaBar(content, params));
    }

    public String postnetBarURL(String content, Map<String, Object> params)
            throws IOException {
        return barURL(postnetBar(content, params));
    }

    public String ean8BarURL(String content, Map<String, Object> params)
            throws IOException {
        return barURL(ean8Bar(content, params));
    }

    public String ean13BarURL(String content, Map<String, Object> params)
            throws IOException {
        return barURL(ean13Bar(content, params));
    }

    public String upcaBarURL(String content, Map<String, Object> params)
            throws IOException {
        return barURL(upcaBar(content, params));
    }

    public String upceBarURL(String content, Map<String, Object> params)
            throws IOException {
        return barURL(upceBar(content, params));
    }

    public String dataMatrixBarURL(String content, Map<String, Object> params)
            throws IOException {
        return barURL(dataMatrixBar(content, params));
    }

    /**
     * Przelicza liczbê pikseli na wymiar w mm dla ustalonego DPI.
     * @param p liczba pikseli
     * @param resolution rozdzielczoœæ
     */
    public BigDecimal pix2mm(Long p, Long resolution) {
        // A null pixel count returns null rather than zero.
        if (p == null)
            return null;
        // A null resolution falls back to the same 150 DPI that barContent uses. A resolution of 0
        // gives an infinite double, and new BigDecimal then throws NumberFormatException.
        double res = (resolution != null) ? resolution.doubleValue()
                : DEFAULT_RESOLUTION_DPI;
        // Converts pixels to millimetres using 25.4 mm per inch. For example, 150 px at 150 DPI is
        // 1 inch, which is 25.4 mm, and 300 px at 600 DPI is 12.7 mm. The BigDecimal keeps the
        // exact binary value of the double, so it usually carries a long tail of digits.
        return new BigDecimal(p.doubleValue() * 25.4d / res);
    }

    /**
     * Set parameters shared by all barcode types.
     * @param bean used bean
     * @param params all params
     */
    private void setGenericParams(AbstractBarcodeBean bean,
            Map<String, Object> params) {
        // Every numeric option is accepted as any Number and widened to double, so Integer 10 and
        // Double 10.0 behave the same. A present key with a null value throws
        // NullPointerException.
        if (params.containsKey("BarHeight"))
            bean.setBarHeight(((Number) params.get("BarHeight")).doubleValue());
        if (params.containsKey("QuietZone"))
            bean
                    .setQuietZone(((Number) params.get("QuietZone"))
                            .doubleValue());
        // FontSize is still applied even though it is documented as deprecated. A call that gives
        // both FontSize and Height sets both on the bean.
        if (params.containsKey("FontSize"))
            bean
                    .setFontSize(((Number) params.get("FontSize"))
                            .doubleValue());
        if (params.containsKey("Height"))
            bean.setHeight(((Number) params.get("Height")).doubleValue());
        if (params.containsKey("ModuleWidth"))
            bean.setModuleWidth(((Number) params.get("ModuleWidth"))
                    .doubleValue());
        if (params.containsKey("FontName"))
            bean.setFontName((String) params.get("FontName"));
        // Only "None", "Top" and "Bottom" are accepted. Anything else, including null, throws
        // IllegalArgumentException naming the key, and in that case no image is produced.
        if (params.containsKey("MsgPosition")) {
            String position = ((String) params.get("MsgPosition"));
            if ("None".equals(position))
                bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
            else if ("Top".equals(position))
                bean.setMsgPosition(HumanReadablePlacement.HRP_TOP);
            else if ("Bottom".equals(position))
                bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
            else
                throw new IllegalArgumentException("MsgPosition");
        }

    }

    /**
     * Na podstawie zawartoœci i parametrów tworzy kreskowiec.
     * @return obraz kreskowca w formacie PNG.
     * @throws java.io.IOException jeœli nie uda siê zapisaæ obrazu.
     */
    private byte[] barContent(AbstractBarcodeBean bean, String content,
            Map<String, Object> params) throws IOException {
        // A null content yields null instead of an image. The URL methods pass this on, so they
        // also return null for null content.
        if (content == null)
            return null;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // These defaults apply whenever params is null or lacks the matching key.
        int DPI = DEFAULT_RESOLUTION_DPI;
        int orientation = DEFAULT_ORIENTATION;
        boolean antiAlias = DEFAULT_ANTI_ALIAS;

        // The bitmap options (AntiAlias, Resolution, Orientation) are read here rather than in
        // setGenericParams, because they configure the canvas and not the bean. For that reason
        // every public generator passes params through to this method.
        if (params != null) {
            if (params.containsKey("AntiAlias"))
                antiAlias = (Boolean) params.get("AntiAlias");
            if (params.containsKey("Resolution"))
                DPI = ((Number) params.get("Resolution")).intValue();
            if (params.containsKey("Orientation"))
                orientation = ((Number) params.get("Orientation")).intValue();
        }

        // Set up the canvas provider for monochrome PNG output
        BitmapCanvasProvider canvas;
        try {
            // The canvas writes a one-bit-per-pixel PNG into out, at the chosen DPI, anti-alias
            // setting and orientation. The orientation is passed through here without checking it
            // against the documented 0, 90, 180 or 270.
            canvas = new BitmapCanvasProvider(out, "image/png", DPI,
                    BufferedImage.TYPE_BYTE_BINARY, antiAlias, orientation);
            bean.generateBarcode(canvas, content);
            // finish() must come after generateBarcode, because it is the step that encodes the
            // image into out. Without it, out may stay empty and the method would return a
            // zero-length array.
            canvas.finish();
        } finally {
            // Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray below
            // still returns the PNG. The finally block only ensures close runs even when rendering
            // throws, and that exception still propagates.
            out.close();
        }
        return out.toByteArray();
    }

    /**
     * Przetrzymuje kreskowiec w p-buforze.
     * @param barContent zawartoœæ kreskowca.
     * @return adres obrazu z kreskowcem.
     */
    private String barURL(byte[] barContent) throws IOException {
        // Null bytes, which come from null content, give a null address without touching the
        // p-buffer.
        if (barContent == null)
            return null;
        // The PNG bytes are decoded again into a BufferedImage, because the p-buffer stores an
        // image object rather than raw bytes.
        PBufferedImage img = new PBufferedImage(PBufferedImage.PNG, null, ImageIO
                .read(new ByteArrayInputStream(barContent)));
        // The p-buffer of this module's instance keeps the image and returns an id. The returned
        // address is built only from that id.
        String id = instance.getPBuffer().put(img);
        return Page.bufURL(id);
    }
}
