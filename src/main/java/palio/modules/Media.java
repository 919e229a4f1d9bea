package palio.modules;

import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import evvotix.modules.PalioMethod;
import evvotix.modules.PalioParam;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;
import palio.pelements.PMedia;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 Kontroler dostêpu do obiektów typu media z poziomu module't ów
 */
public final class Media extends Module implements Constants {

	private static final String VERSION = "1.1.4";

	static {
		ModuleManager.registerModule("media", Media.class, 2);
	}

	public String getVersion() {
		return VERSION;
	}

	public Media(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	
	/**
	 * Metoda zwracaj¹ca zawartoœæ pliku
	 *
	 * @param code - kod pliku
	 * @return tablica bajtów z zawartoœci¹ pliku
	 * @throws PalioException
	 */
	public byte[] get(@PalioParam(meaning=PalioParamMeaning.MEDIA_CODE) String code) throws PalioException {
		PMedia media = instance.getMedia(instance.getElementByCodeCache().getMedia(code));
		return media.getContent();
	}

	/**
	 * Metoda zwracaj¹ca adres do danego media.
         * <br/>Wygenerowany adres moze miec postac typu:
         * <li/>http://serwer/media/<Instancja>/<Galaz>/<Nazwa_pliku>.<Rozszerzenie>
         * <li/>http://serwer/html.media?<checksum>
	 * <br/><b>UWAGA!</b> W przypadku, kiedy nie istnieje protok³ publikuj¹ce media albo
	 * adres w opisie instancji jest niepoprawnie zdefiniowany metoda zwraca <code>null</code>.
	 */
	public static String url(@PalioParam(meaning=PalioParamMeaning.MEDIA_CODE) String code, Boolean simpleForm) throws PalioException {
		return simpleForm? simpleUrl(code) : url(code);
	}
    
	/**
	 * Metoda zwracaj¹ca adres do danego media.<br/>
         * Wygenerowany adres jest postaci http://serwer/html.media?<check_sum>
	 * <br/><b>UWAGA!</b> W przypadku, kiedy nie istnieje protok³ publikuj¹ce media albo
	 * adres w opisie instancji jest niepoprawnie zdefiniowany metoda zwraca <code>null</code>.
	 */
	public static String url(@PalioParam(meaning=PalioParamMeaning.MEDIA_CODE) String code) throws PalioException {
		Current current = Instance.getCurrent();
		Instance instance = current.getInstance();
		StringBuilder buf = new StringBuilder(640);
		String out;
		if (!"html".equals(current.getClientType()) && !"scheduler".equals(current.getClientType())) {
			return null;
		}
                Page._hostURL(buf, current, instance.mediaSecure(), instance.mediaHost(), null);
                buf.append("html.media?");
                int offset = buf.length();
		buf.append("_Instance=").append(instance.getName());
		buf.append("&amp;_Option=Palio");
		buf.append("&amp;_ID=");
		buf.append(instance.getElementByCodeCache().getMedia(code));
                out = Utils.HTTPaddCheckSum(instance.getSID(), buf, offset);
		HttpServletResponse response = current.getResponse();
		return  (response != null)?response.encodeURL(out):out; 
	}

    /**
     * Metoda zwracaj¹ca uproszczony adres do podanego media.<br/>
     * Wygenerowany adres jest postaci http://serwer/media/Instancja/<Galaz>/<Nazwa_pliku>.<Rozszerzenie>
     * @param code Kod media
     * @return uproszczony adres media albo <code>null</code>
     */
    public static String simpleUrl(@PalioParam(meaning=PalioParamMeaning.MEDIA_CODE) String code) throws PalioException {
        String MEDIA_SERVLET = "media";
        Current current = Instance.getCurrent();
        Instance instance = current.getInstance();
        StringBuilder buff = new StringBuilder(640);
        if (!"html".equals(current.getClientType()) && !"scheduler".equals(current.getClientType())) {
            return null;
        }
        Page._hostURL(buff, current, instance.mediaSecure(), instance.mediaHost(), null);
        buff.append(MEDIA_SERVLET);
        int offset = buff.length();
        buff.append('/').append(instance.getName()).append('/');
        String[] splittedCode = code.split("\\.");
        for (int i = 0; i < splittedCode.length - 2; i++) {
            buff.append(splittedCode[i]).append('/');
        }
        buff.append(splittedCode[splittedCode.length -2]).append('.').append(splittedCode[splittedCode.length -1]);
        PMedia media = instance.getMedia(instance.getElementByCodeCache().getMedia(code));
        if (!media.getNoChecksum()) {
            return Utils.HTTPaddCheckSum(instance.getSID(), buff, offset);
        }
        return buff.toString();
    }

	public Long getMimeTypeId(@PalioParam(meaning=PalioParamMeaning.MIME_TYPE) String mimeTypeName, Boolean insertIfNotExists) throws PalioException {
		SQLConnectable conn = instance.getPalioConnector();
		Object[] rslt = conn.readLine("select ID from P_MIME_TYPES where VALUE=?", new Object[]{mimeTypeName});
		if (rslt == null){
			if(insertIfNotExists){
				Long mimeTypeId = conn.getSequence("P_MIME_TYPES_S");
				conn.write("insert into P_MIME_TYPES (ID, NAME, VALUE)values(?, ?, ?)",
					new Object[]{mimeTypeId, mimeTypeName, mimeTypeName});
				return mimeTypeId;
			} else {
				return null;
			}
		} else {
			return (Long)rslt[0];
		}
	}
	
	@PalioMethod(predictable=true)
	public String getMimeTypeValue(Long mimeTypeId) throws PalioException {
		Object[] rslt = instance.getPalioConnector().readLine("select VALUE from P_MIME_TYPES where ID=?", new Object[]{mimeTypeId});
		return (String) (rslt != null? rslt[0] : null);
	}

    /**
     * Metoda tworzaca kod HTML osadzajacy odtwarzacz flash flv-player dla filmu spod adresu mediaUrl
     *
     * @param mediaUrl adres filmu wzgledem biezacego hosta
     * @return kod HTML znacznika object z odtwarzaczem
     */
    public String videoFlash(String mediaUrl) throws PalioException
    {
        String text = "<object type=\"application/x-shockwave-flash\" data=\"http://flv-player.net/medias/player_flv_multi.swf\" width=\"320\" height=\"240\">";
        text += "<param name=\"movie\" value=\"http://flv-player.net/medias/player_flv_multi.swf\" />";
        text += "<param name=\"allowFullScreen\" value=\"true\" />";
        text += "<param name=\"wmode\" value=\"opaque\" />";
        text += "<param name=\"FlashVars\" value=\"flv=" + Instance.getCurrent().getQueryProtocol() + "://" + Instance.getCurrent().getQueryHost()+ attr(mediaUrl.replace("?", "%3F").replace("&", "%26").replace("=", "%3D")) + "%20&amp;"                                              +
  "width=320&amp;height=240&amp;showstop=1&amp;showvolume=1&amp;showtime=1&amp;autoload=0&amp;autoplay=0&amp;title=Tytu\u0142 filmu&amp;buffer=5&amp;debug=console&amp;showfullscreen=1&amp;type=http\" />";
        text += "</object>";

        return text;
    }


    /**
     * Metoda tworzaca kod HTML osadzajacy odtwarzacz flash flv-player dla filmu spod adresu mediaUrl
     *
     * @param mediaUrl adres filmu wzgledem biezacego hosta
     * @param width szerokoœc obszaru wtyczki flash
     * @param height wysokoœc obszaru wtyczki flash
     * @param title nazwa filmu
     * @return kod HTML znacznika object z odtwarzaczem
     */
    public String videoFlash(String mediaUrl, Long width, Long height, String title) throws PalioException
    {
        
        return videoFlash(mediaUrl, width, height, title,
                new Long(5), true, true, true, true, false, false, null);
    }

    /**
     * Metoda tworzaca kod HTML osadzajacy odtwarzacz flash flv-player dla filmu spod adresu mediaUrl
     *
     * @param mediaUrl adres filmu wzgledem biezacego hosta
     * @param width szerokoœc obszaru wtyczki flash
     * @param height wysokoœc obszaru wtyczki flash
     * @param title nazwa filmu
     * @return kod HTML znacznika object z odtwarzaczem
     */
    public String videoFlash(String mediaUrl, Long width, Long height, String title, Long buffer) throws PalioException
    {
        
        return videoFlash(mediaUrl, width, height, title,
                buffer, true, true, true, true, false, false, null);
    }
    
    /**
     * Metoda tworzaca kod HTML osadzajacy odtwarzacz flash flv-player dla filmu spod adresu mediaUrl
     *
     * @param mediaUrl adres filmu wzgledem biezacego hosta
     * @param width szerokoœc obszaru wtyczki flash
     * @param height wysokoœc obszaru wtyczki flash
     * @param title nazwa filmu
     * @param showstop <code>true</code> aby wyœwietliæ okno dialogowe pauza na filmie flash, <code>false</code> aby je ukryæ
     * @param showvolume <code>true</code> aby wyœwietliæ okno dialogowe ustawnie g³onoœci na filmie flash, <code>false</code> aby je ukryæ
     * @param showtime <code>true</code> aby wyœwietliæ okno dialogowe pokazuj¹ce czas na filmie flash, <code>false</code> aby je ukryæ
     * @param showfullscreen <code>true</code> aby wyœwietliæ okno dialogowe wyœwietl na pe³nym ekranie na filmie flash, <code>false</code> aby je ukryæ
     * @return kod HTML znacznika object z odtwarzaczem
     */
    public String videoFlash(String mediaUrl, Long width, Long height, String title, Long buffer,
                            Boolean showstop, 
                            Boolean showvolume, 
                            Boolean showtime, 
                            Boolean showfullscreen) throws PalioException
    {
        
        return videoFlash(mediaUrl, width, height, title, buffer,
                showstop, showvolume, showtime, showfullscreen, false, false, null);
    }
    
    /**
     * Metoda tworzaca kod HTML osadzajacy odtwarzacz flash flv-player dla filmu spod adresu mediaUrl
     *
     * @param mediaUrl adres filmu wzgledem biezacego hosta
     * @param width szerokoœc obszaru wtyczki flash
     * @param height wysokoœc obszaru wtyczki flash
     * @param title nazwa filmu
     * @param showstop <code>true</code> aby wyœwietliæ okno dialogowe pauza na filmie flash, <code>false</code> aby je ukryæ
     * @param showvolume <code>true</code> aby wyœwietliæ okno dialogowe ustawnie g³onoœci na filmie flash, <code>false</code> aby je ukryæ
     * @param showtime <code>true</code> aby wyœwietliæ okno dialogowe pokazuj¹ce czas na filmie flash, <code>false</code> aby je ukryæ
     * @param showfullscreen <code>true</code> aby wyœwietliæ okno dialogowe wyœwietl na pe³nym ekranie na filmie flash, <code>false</code> aby je ukryæ
     * @return kod HTML znacznika object z odtwarzaczem
     */
    public String videoFlash(String mediaUrl, Long width, Long height, String title, Long buffer,
                            Boolean showstop, 
                            Boolean showvolume, 
                            Boolean showtime, 
                            Boolean showfullscreen, 
                            Boolean autoload, 
                            Boolean autoplay, 
                            String additionalParams) throws PalioException
    {
        String text = "<object type=\"application/x-shockwave-flash\" data=\"http://flv-player.net/medias/player_flv_multi.swf\" width=\""+width+"\" height=\""+height+"\">";
        text += "<param name=\"movie\" value=\"http://flv-player.net/medias/player_flv_multi.swf\" />";
        text += "<param name=\"allowFullScreen\" value=\"true\" />";
        text += "<param name=\"wmode\" value=\"opaque\" />";
        text += "<param name=\"FlashVars\" value=\"flv=" + Instance.getCurrent().getQueryProtocol() + "://" + Instance.getCurrent().getQueryHost() + attr(mediaUrl.replace("?", "%3F").replace("&", "%26").replace("=", "%3D"))  + "%20&amp;" +
  "width="+width+"&amp;height="+height+"&amp;title="+attr(title)+"&amp;buffer="+buffer+"&amp;showstop="+(showstop?1:0)+"&amp;showvolume="+(showvolume?1:0)+"&amp;showtime="+(showtime?1:0)+"&amp;showfullscreen="+(showfullscreen?1:0)+"&amp;autoload="+(autoload?1:0)+"&amp;autoplay="+(autoplay?1:0)+(additionalParams != null ? attr(additionalParams) : "")+"&amp;type=http\" />";
        text += "</object>";
        return text;
    }
    
    /**
     * Metoda tworzaca kod HTML osadzajacy odtwarzacz flash flv-player dla filmu spod adresu mediaUrl
     *
     * @param mediaUrl adres URL filmu
     * @param sourceUrl adres URL do biblioteki swf-player
     * @return kod HTML znacznika object z odtwarzaczem
     */
    public String videoFlash(String mediaUrl, String sourceUrl) throws PalioException
    {
        String text = "<object type=\"application/x-shockwave-flash\" data=\""+attr(sourceUrl)+"\" width=\"320\" height=\"240\">";
        text += "<param name=\"movie\" value=\""+attr(sourceUrl)+"\" />";
        text += "<param name=\"allowFullScreen\" value=\"true\" />";
        text += "<param name=\"wmode\" value=\"opaque\" />";
        text += "<param name=\"FlashVars\" value=\"flv=" + attr(mediaUrl.replace("?", "%3F").replace("&", "%26").replace("=", "%3D"))  + "%20&amp;"+
  "width=320&amp;height=240&amp;showstop=1&amp;showvolume=1&amp;showtime=1&amp;autoload=0&amp;autoplay=0&amp;title=Tytu\u0142 filmu&amp;buffer=5&amp;debug=console&amp;showfullscreen=1&amp;type=http\" />";
        text += "</object>";
        return text;
    }
    
    /**
     * Metoda tworzaca kod HTML osadzajacy odtwarzacz flash flv-player dla filmu spod adresu mediaUrl
     *
     * @param mediaUrl adres URL filmu
     * @param sourceURL adres URL do biblioteki swf-player
     * @param width szerokoœc obszaru wtyczki flash
     * @param height wysokoœc obszaru wtyczki flash
     * @param title nazwa filmu
     * @return kod HTML znacznika object z odtwarzaczem
     */
    public String videoFlash(String mediaUrl, String sourceURL, Long width, Long height, String title) throws PalioException
    {
        
        return videoFlash(mediaUrl, sourceURL, width, height, title,
                new Long(5), true, true, true, true, false, false, null);
    }

    /**
     * Metoda tworzaca kod HTML osadzajacy odtwarzacz flash flv-player dla filmu spod adresu mediaUrl
     *
     * @param mediaUrl adres URL filmu
     * @param sourceURL adres URL do biblioteki swf-player
     * @param width szerokoœc obszaru wtyczki flash
     * @param height wysokoœc obszaru wtyczki flash
     * @param title nazwa filmu
     * @return kod HTML znacznika object z odtwarzaczem
     */
    public String videoFlash(String mediaUrl, String sourceURL, Long width, Long height, String title, Long buffer) throws PalioException
    {
        
        return videoFlash(mediaUrl, sourceURL, width, height, title,
                buffer, true, true, true, true, false, false, null);
    }
    
    /**
     * Metoda tworzaca kod HTML osadzajacy odtwarzacz flash flv-player dla filmu spod adresu mediaUrl
     *
     * @param mediaUrl adres URL filmu
     * @param sourceURL adres URL do biblioteki swf-player
     * @param width szerokoœc obszaru wtyczki flash
     * @param height wysokoœc obszaru wtyczki flash
     * @param title nazwa filmu
     * @param showstop <code>true</code> aby wyœwietliæ okno dialogowe pauza na filmie flash, <code>false</code> aby je ukryæ
     * @param showvolume <code>true</code> aby wyœwietliæ okno dialogowe ustawnie g³onoœci na filmie flash, <code>false</code> aby je ukryæ
     * @param showtime <code>true</code> aby wyœwietliæ okno dialogowe pokazuj¹ce czas na filmie flash, <code>false</code> aby je ukryæ
     * @param showfullscreen <code>true</code> aby wyœwietliæ okno dialogowe wyœwietl na pe³nym ekranie na filmie flash, <code>false</code> aby je ukryæ
     * @return kod HTML znacznika object z odtwarzaczem
     */
    public String videoFlash(String mediaUrl, String sourceURL, Long width, Long height, String title, Long buffer,
                            Boolean showstop, 
                            Boolean showvolume, 
                            Boolean showtime, 
                            Boolean showfullscreen) throws PalioException
    {
        
        return videoFlash(mediaUrl, sourceURL, width, height, title, buffer,
                showstop, showvolume, showtime, showfullscreen, false, false, null);
    }
    
    /**
     * Metoda tworzaca kod HTML osadzajacy odtwarzacz flash flv-player dla filmu spod adresu mediaUrl
     *
     * @param mediaUrl adres URL filmu
     * @param sourceUrl adres URL do biblioteki swf-player
     * @param width szerokoœc obszaru wtyczki flash
     * @param height wysokoœc obszaru wtyczki flash
     * @param title nazwa filmu
     * @param showstop <code>true</code> aby wyœwietliæ okno dialogowe pauza na filmie flash, <code>false</code> aby je ukryæ
     * @param showvolume <code>true</code> aby wyœwietliæ okno dialogowe ustawnie g³onoœci na filmie flash, <code>false</code> aby je ukryæ
     * @param showtime <code>true</code> aby wyœwietliæ okno dialogowe pokazuj¹ce czas na filmie flash, <code>false</code> aby je ukryæ
     * @param showfullscreen <code>true</code> aby wyœwietliæ okno dialogowe wyœwietl na pe³nym ekranie na filmie flash, <code>false</code> aby je ukryæ
     * @return kod HTML znacznika object z odtwarzaczem
     */
    public String videoFlash(String mediaUrl, String sourceUrl, Long width, Long height, String title, Long buffer,
                            Boolean showstop, 
                            Boolean showvolume, 
                            Boolean showtime, 
                            Boolean showfullscreen, 
                            Boolean autoload, 
                            Boolean autoplay, 
                            String additionalParams) throws PalioException
    {
        String text = "<object type=\"application/x-shockwave-flash\" data=\""+attr(sourceUrl)+"\" width=\""+width+"\" height=\""+height+"\">";
        text += "<param name=\"movie\" value=\""+attr(sourceUrl)+"\" />";
        text += "<param name=\"allowFullScreen\" value=\"true\" />";
        text += "<param name=\"wmode\" value=\"opaque\" />";
        text += "<param name=\"FlashVars\" value=\"flv=" + attr(mediaUrl.replace("?", "%3F").replace("&", "%26").replace("=", "%3D"))  + "%20&amp;" +
  "width="+width+"&amp;height="+height+"&amp;title="+attr(title)+"&amp;buffer="+buffer+"&amp;showstop="+(showstop?1:0)+"&amp;showvolume="+(showvolume?1:0)+"&amp;showtime="+(showtime?1:0)+"&amp;showfullscreen="+(showfullscreen?1:0)+"&amp;autoload="+(autoload?1:0)+"&amp;autoplay="+(autoplay?1:0)+(additionalParams != null ? attr(additionalParams) : "")+"&amp;type=http\" />";
        text += "</object>";
        return text;
    }

    private static String attr(String value) {
        return value == null ? null : value.replace("\"", "&quot;");
    }
}
