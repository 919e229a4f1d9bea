package palio.modules;

import java.util.Properties;

import palio.Instance;
import palio.ModuleManager;
import palio.PBuffer;
import palio.PalioException;
import palio.modules.core.Module;
import palio.modules.imager.ImageData;
import palio.modules.imager.UnsupportedFormatException;
import palio.modules.imager.WrongObjectTypeException;
import palio.pelements.buffered.PBufferedImage;

@SuppressWarnings("rawtypes")
public class Imager extends Module {
  private static final String VERSION = "1.0.2";

  static {
    // This class registers itself as the "imager" module when it is loaded.
    ModuleManager.registerModule("imager", Imager.class, 2);
  }

  public Imager(Instance instance, Properties parameters) {
    super(instance, parameters);
  }

  @Override
  public String getVersion() {
    return VERSION;
  }

  /*
   * Imager.imageURL(<img_object> , <format>) 
   * Imager.imageURL(<img_object> , <format>, <absolute url>) 
   * */

  /**
   *	Creates a unique url for displaying an image and registers it in
   *	the PBuffer subsystem.
   *	@param sourceImgObj - <code>ImageData</code> object
   *  @param format  - format (<code>jpg</code> or <code>png</code>)
   *	@exception - PalioException if inefficient image
   *	@returns <code>String</code> image's URL
   */
  public String imageURL(Object sourceImgObj, String format) throws PalioException {
    // By default the URL is absolute.
    return imageURL(sourceImgObj, format, Boolean.TRUE);
  }

  public String imageURL(Object sourceImgObj, String format, Boolean absolute) throws PalioException {
    try {
      // get Image to perform
      ImageData img = getImageFromObject(sourceImgObj);
      // get the PBufferedImage holding the image
      PBufferedImage pimg = img.getPBufferedImage(format);
      // register it in PBuffer and get it's id
      String id = instance.getPBuffer().put(pimg);
      // generate a url to the image stored in the PBuffer
      return PBuffer.bufURL(id, absolute);
    } catch (Exception e) {
      throw new PalioException(e);
    }
  }

  /**
   *	Reads an image file into the method.
   *	@param fileData array of bytes
   *	@param fileType <code>String</code> (<code>jpg </code> or <code>png </code>)
   *  @return <code>ImageData</code> object
   *	@exception PalioException - if inefficient image Type
   */
  public static Object createImage(byte[] fileData, String fileType) throws PalioException {
    try {
      // Matching is case-insensitive, but only "jpg" and "png" are accepted, so "jpeg" is
      // rejected. A null fileType fails here and is reported as a PalioException.
      if (fileType.toLowerCase().equals("jpg")) {
        return new ImageData(fileData, ImageData.JPG);
      } else if (fileType.toLowerCase().equals("png")) {
        return new ImageData(fileData, ImageData.PNG);
      } else {
        // The catch below wraps this again, so callers see a PalioException around a
        // PalioException around UnsupportedFormatException.
        throw new PalioException(new UnsupportedFormatException());
      }
    } catch (Exception e) {
      throw new PalioException(e);
    }
  }

  /**
   *	Returns stored data.
   *	@param sourceImgObj a generic object of <code>ImageData</code> type
   *	@exception PalioException - if inefficient image data
   *	@returns table of bytes (image's data)
   */
  public static byte[] getBytes(Object sourceImgObj) throws PalioException {
    try {
      // get ImageData object to perform
      ImageData img = getImageFromObject(sourceImgObj);
      // return byte from getBytes() method
      return img.getBytes();
    } catch (Exception e) {
      throw new PalioException(e);
    }
  }

  /**
   *	Resize the image up to the required size.
   *	@param sourceImgObj - the ImageData Object to resize
   *	@param newWidth - width Long (px) 
   *  @param newHeight - height Long (px)
   *	@exception PalioException - if Wrong Object Type or inefficient parameters.
   *	@returns isntance of resized ImageData
   */
  public static ImageData resize(Object sourceImgObj, Long newWidth, Long newHeight) throws PalioException {
    try {
      // get Image to perform
      ImageData img = getImageFromObject(sourceImgObj);
    	// A null width or height is passed as 0.
    	int targetWidth = newWidth != null?newWidth.intValue():0;
    	int targetHeight = newHeight != null ? newHeight.intValue() : 0;
      // resize to specified ones
      return img.resize(targetWidth, targetHeight);
    } catch (Exception e) {
      throw new PalioException(e);
    }
  }

  /**
   * Creates a thumbnail of the ImageData Object, with cropping.
   *	@param sourceImgObj - the ImageData object to resize
   *	@param newWidth - width Long (px) 
   *  @param newHeigh - height Long (px)
   *	@exception PalioException - if Wrong object type or inefficient parameters.
   *	@returns instance of resized ImageData
   * @deprecated
   * @see #thumbnail(Object, Long, Long, Boolean)
   */
  @Deprecated
  public static ImageData thumbnail(Object sourceImgObj, Long newWidth, Long newHeigh) throws PalioException {
    try {
      // get Image to perform
      ImageData img = getImageFromObject(sourceImgObj);
      // return result it
      return img.thumbnail(newWidth.intValue(), newHeigh.intValue(), true);
    } catch (Exception e) {
      throw new PalioException(e);
    }
  }

  /**
   *	Creates a thumbnail of the image fitting the required width and height.
   *  @param origImgObject - ImageData Object to fit
   *  @param width - the destination rectangle's max width (px)
   *  @param heigh - the destination rectangle's max height (px)
   *  @param crop - whether the image may be cropped
   *	@exception PalioException if Wrong Object Type or inefficient parameters
   *	@returns <code>ImageData</code> object
   */
  public static ImageData thumbnail(Object origImgObject, Long width, Long heigh, Boolean crop)
      throws PalioException {
    try {
      // get Image to perform
      ImageData img = getImageFromObject(origImgObject);
      // return result
      return img.thumbnail(width.intValue(), heigh.intValue(), crop);
    } catch (Exception e) {
      throw new PalioException(e);
    }
  }

  /**
   *	Sharpen a defined image object.
   *	@param origImgObject - ImageData object to sharp
   *	@exception PalioException - if Wrong Object Type
   *	@returns <code>ImageData</code> sharpened object
   */
  public static ImageData sharpen(Object origImgObject) throws PalioException {
    try {
      // get Image to perform
      ImageData img = getImageFromObject(origImgObject);
      // return result
      return img.sharpen();
    } catch (Exception e) {
      throw new PalioException(e);
    }
  }

  /**
   *	Blur a defined image object.
   *	@param origImgObject - <code>ImageData</code> object
   *	@exception PalioException - when Wrong Object Type
   *	@returns bluredded <code>ImageData</code>
   */
  public static ImageData blur(Object origImgObject) throws PalioException {
    try {
      // get Image to perform
      ImageData img = getImageFromObject(origImgObject);
      // return result
      return img.blur();
    } catch (Exception e) {
      throw new PalioException(e);
    }
  }

  /**
   *	Returns instances size.
   *	@param sourceImgObj <code>ImageData</code> Object
   *	@exception PalioException - when Wrong Object Type
   *	@returns <code>Object[]</code> {width, height} sizes
   */
  public static Object[] imageSize(Object sourceImgObj) throws PalioException {
    try {
      // get Image to perform
      ImageData img = getImageFromObject(sourceImgObj);
      // returning sizes
      return new Object[] { new Long(img.getWidth()), new Long(img.getHeight()) };
    } catch (Exception e) {
      throw new PalioException(e);
    }
  }

  
  /** 
   * Converts the obj into an ImageData object. Throws an WrongObjectTypeException if the obj does not
   * hold an ImageData object
   * */
  private static ImageData getImageFromObject(Object obj) throws WrongObjectTypeException {
    // Null is not an ImageData, so it also raises WrongObjectTypeException.
    if(obj instanceof ImageData) {
      return (ImageData) obj;
    }
    // object in palio not an image
    throw new WrongObjectTypeException();
	}

}
