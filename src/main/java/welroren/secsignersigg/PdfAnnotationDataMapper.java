/*
 * Converts a PDF signature annotation item into a map or JSON text under long or short key names,
 * reads it back from plain or Base64-wrapped JSON, and builds the signer text shown in the
 * annotation from certificate name parts. toMap and fromJsonObject address each field by its index
 * into two parallel key arrays, so both arrays must keep the same order and 26 entries. parseItem
 * is the lenient entry point: it tries plain JSON first and Base64 second.
 */
package welroren.secsignersigg;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.pdf.PDFAnnotationDataItem;

public final class PdfAnnotationDataMapper {

  /**
   * Used when the common name contains a comma: only commas and semicolons split it, so spaces
   * stay inside each part.
   */
  private static final char[] listSeparators = new char[] { ',', ';' };

  /**
   * Used when the name has no comma: spaces split too, so each word becomes its own part.
   */
  private static final char[] nameSeparators = new char[] { ' ', ',', ';' };

  public static Map<String, Object> toMap(final PDFAnnotationDataItem annotationData) {
    return toMap(annotationData, false);
  }

  /**
   * Fields with object values are written only when they are not null, so the decoder finds no key
   * and keeps its default. All other fields are written even when their value is null.
   */
  public static Map<String, Object> toMap(final PDFAnnotationDataItem annotationData, boolean shortKeys) {
    if (annotationData == null) {
      return null;
    }
    Map<String, Object> itemMap = new HashMap<>();
    String[] keys = shortKeys ? annotationShortKeys : annotationKeys;
    if (annotationData.getPdfSigPositionInFormField() != null) {
      itemMap.put(keys[0], annotationData.getPdfSigPositionInFormField());
    }
    if (annotationData.getPdfSigPositionInOutlineName() != null) {
      itemMap.put(keys[1], annotationData.getPdfSigPositionInOutlineName());
    }
    itemMap.put(keys[2], annotationData.getPdfDisplayAnnotation());
    if (annotationData.getPdfSigReason() != null) {
      itemMap.put(keys[3], annotationData.getPdfSigReason());
    }
    if (annotationData.getPdfSigContactInfo() != null) {
      itemMap.put(keys[4], annotationData.getPdfSigContactInfo());
    }
    if (annotationData.getPdfSigLocation() != null) {
      itemMap.put(keys[5], annotationData.getPdfSigLocation());
    }
    itemMap.put(keys[6], annotationData.getPdfSigShowDate());
    itemMap.put(keys[7], annotationData.getPdfSigPosition());
    itemMap.put(keys[8], annotationData.getPdfSigWidth());
    itemMap.put(keys[9], annotationData.getPdfSigHeight());
    itemMap.put(keys[10], annotationData.getPdfSigPadding());
    // With explicit coordinates, their first element is also written as the page number, so the
    // array needs at least one element. Without coordinates, the separate page field is written
    // instead.
    if (annotationData.getPdfSigPositionArray() != null) {
      int[] values = annotationData.getPdfSigPositionArray();
      itemMap.put(keys[11], values);
      itemMap.put(keys[17], values[0]);
    } else {
      itemMap.put(keys[17], annotationData.getPdfSignaturePositionOnPage());
    }
    itemMap.put(keys[12], annotationData.getPdfSigShowContactInfo());
    itemMap.put(keys[13], annotationData.getPdfSigFontSize());
    if (annotationData.getPdfSigFontColor() != null) {
      itemMap.put(keys[14], annotationData.getPdfSigFontColor());
    }
    if (annotationData.getPdfSigBackgroundColor() != null) {
      itemMap.put(keys[15], annotationData.getPdfSigBackgroundColor());
    }
    itemMap.put(keys[16], annotationData.isPdfSignaturePositionUsesPercent());
    
    if (annotationData.getSigPosTemplateId() != null) {
      itemMap.put(keys[18], annotationData.getSigPosTemplateId());
    }
    if (annotationData.getSigPosKeyword() != null) {
      itemMap.put(keys[19], annotationData.getSigPosKeyword());
    }
    itemMap.put(keys[20], annotationData.getSigPosAlignment());
    itemMap.put(keys[21], annotationData.getPdfSigShowTime());
    
    itemMap.put(keys[22], annotationData.getIsEndorsement());
    itemMap.put(keys[23], annotationData.getIsInitials());
    itemMap.put(keys[24], annotationData.getIsVirtualFormField());
    itemMap.put(keys[25], annotationData.getPdfSigAnnotContactInfoTypeId());
    return itemMap;
  }

  /**
   * A null item gives null. Any failure inside the JSON writer is wrapped in SecSignerException
   * with the cause kept.
   */
  public static String toEncodedString(final PDFAnnotationDataItem annotationData, boolean shortKeys) throws SecSignerException {
    Map<String, Object> map = toMap(annotationData, shortKeys);
    if (map == null) {
      return null;
    }
    try {
      return Json.toJson(map, false, false);
    } catch (Exception ex) {
      throw new SecSignerException("Cannot encode pdf annotation data item: " + ex.getMessage(), ex);
    }
  }

  /**
   * Base64 decode and JSON parse failures are logged and rethrown as SecSignerException without
   * the cause. Runtime errors raised while reading fields in fromJsonObject pass through
   * unwrapped.
   */
  public static PDFAnnotationDataItem decodeBase64Item(String encodedBase64) throws SecSignerException {
    if (encodedBase64 == null) {
      return null;
    }
    JsonObject jsonObject;
    try {
      jsonObject = JsonParser.parse(Base64Codec.decode(encodedBase64));
    } catch (Exception ex) {
      Logger.logException(ex);
      throw new SecSignerException("Cannot decode base64 encoded pdf annotation data item: " + ex.getMessage());
    }
    return fromJsonObject(jsonObject);
  }

  public static PDFAnnotationDataItem decodeItem(String jsonEncoded) throws SecSignerException {
    if (jsonEncoded == null) {
      return null;
    }
    JsonObject jsonObject;
    try {
      jsonObject = JsonParser.parse(jsonEncoded);
    } catch (Exception ex) {
      Logger.logException(ex);
      throw new SecSignerException("Cannot decode base64 encoded pdf annotation data item: " + ex.getMessage());
    }
    return fromJsonObject(jsonObject);
  }

  /**
   * Plain JSON is tried first. Any exception from that attempt, including a field that fails to
   * parse as a number, is logged, and the same text is then retried as Base64, whose exception
   * reaches the caller. A null input returns null from the first attempt, with no retry.
   */
  public static PDFAnnotationDataItem parseItem(String encodedString) throws SecSignerException {
    try {
      return decodeItem(encodedString);
    } catch (Exception e) {
      Logger.logException(e);
    }
    return decodeBase64Item(encodedString);
  }

  /**
   * The index order is the contract shared by toMap and fromJsonObject. Inserting a name here
   * shifts every later field, so new names go at the end of both arrays.
   */
  private static String[] annotationKeys =
      new String[] {
        "formfield",
        "outline",
        "display",
        "reason",
        "contactinfo",
        "location",
        "showdate",
        "position",
        "width",
        "height",
        "padding",
        "coordinates",
        "showcontactinfo",
        "fontsize",
        "fontcolor",
        "bgcolor",
        "usespercent",
        "pageno",
        "sigPosTemplateId",
        "sigPosKeyword",
        "sigPosAlignment",
        "showtime",
        "endorsement",
        "initials",
        "virtual",
        "contactinfotype"
      };

  /**
   * Short names follow the same index order as annotationKeys. fromJsonObject detects the format
   * from the long names only, never from these.
   */
  private static String[] annotationShortKeys =
      new String[] {
        "f",
        "o",
        "d",
        "r",
        "c",
        "l",
        "sd",
        "pos",
        "w",
        "h",
        "p",
        "coord",
        "sc",
        "fs",
        "fc",
        "bgc",
        "perc",
        "page",
        "spt", 
        "spk",
        "spa",
        "st",
        "is_e",
        "is_i",
        "virt",
        "cit"
      };

  private static PDFAnnotationDataItem fromJsonObject(JsonObject json) {
    // If any long name is present, the whole object is read with long names, otherwise with short
    // names. An object that mixes both is read only through its long names.
    String[] keys = annotationShortKeys;
    for (String key : annotationKeys) {
      if (json.hasKey(key)) {
        keys = annotationKeys;
        break;
      }
    }
    PDFAnnotationDataItem annotationData = new PDFAnnotationDataItem();
    annotationData.setPdfSigPositionInFormField(json.getString(keys[0]));
    annotationData.setPdfSigPositionInOutlineName(json.getString(keys[1]));
    // Values are read as strings and then converted. Boolean.parseBoolean is true only for "true"
    // in any letter case, so any other present text sets false rather than keeping the default.
    String value = json.getString(keys[2]);
    if (value != null) {
      annotationData.setPdfDisplayAnnotation(Boolean.parseBoolean(value));
    }

    annotationData.setPdfSigReason(json.getString(keys[3]));
    annotationData.setPdfSigContactInfo(json.getString(keys[4]));
    annotationData.setPdfSigLocation(json.getString(keys[5]));
    value = json.getString(keys[6]);
    if (value != null) {
      annotationData.setPdfSigShowDate(Boolean.parseBoolean(value));
    }

    // Integer.parseInt is not guarded for position, width, height, padding, font size and contact
    // info type: non-numeric text throws NumberFormatException out of the method, and in parseItem
    // that triggers the Base64 retry.
    value = json.getString(keys[7]);
    if (value != null) {
      annotationData.setPdfSigPosition(Integer.parseInt(value));
    }

    value = json.getString(keys[8]);
    if (value != null) {
      annotationData.setPdfSigWidth(Integer.parseInt(value));
    }

    value = json.getString(keys[9]);
    if (value != null) {
      annotationData.setPdfSigHeight(Integer.parseInt(value));
    }

    value = json.getString(keys[10]);
    if (value != null) {
      annotationData.setPdfSigPadding(Integer.parseInt(value));
    }

    // Each JSON number becomes an int through intValue, so values outside the int range wrap. A
    // null value list stores a null array, and a JsonException is logged and leaves the field
    // unset.
    if (json.hasKey(keys[11])) {
      try {
        int[] rect = null;
        JsonArray coordinates = json.getArray(keys[11]);
        List<Long> coords = coordinates.getValues();
        if (coords != null) {
          rect = new int[coords.size()];
          int i = 0;
          for (Long coord : coords) {
            rect[i++] = coord.intValue();
          }
        }
        annotationData.setPdfSigPositionArray(rect);
      } catch (JsonException ex) {
        Logger.logException(ex);
      }
    }

    value = json.getString(keys[12]);
    if (value != null) {
      annotationData.setPdfSigShowContactInfo(Boolean.parseBoolean(value));
    }

    value = json.getString(keys[13]);
    if (value != null) {
      annotationData.setPdfSigFontSize(Integer.parseInt(value));
    }

    // Font and background colours are read the same way, as float arrays of whatever length the
    // JSON gives.
    if (json.hasKey(keys[14])) {
      try {
        float[] rgb = null;
        JsonArray components = json.getArray(keys[14]);
        List<Float> comps = components.getFloats();
        if (comps != null) {
          rgb = new float[comps.size()];
          int i = 0;
          for (Float comp : comps) {
            rgb[i++] = comp.floatValue();
          }
        }
        annotationData.setPdfSigFontColor(rgb);
      } catch (JsonException ex) {
        Logger.logException(ex);
      }
    }

    if (json.hasKey(keys[15])) {
      try {
        float[] rgb = null;
        JsonArray components = json.getArray(keys[15]);
        List<Float> comps = components.getFloats();
        if (comps != null) {
          rgb = new float[comps.size()];
          int i = 0;
          for (Float comp : comps) {
            rgb[i++] = comp.floatValue();
          }
        }
        annotationData.setPdfSigBackgroundColor(rgb);
      } catch (JsonException ex) {
        Logger.logException(ex);
      }
    }
    value = json.getString(keys[16]);
    if (value != null) {
      annotationData.setPdfSignaturePositionUsesPercent(Boolean.parseBoolean(value));
    }

    // Page number, template id and alignment are guarded: a bad value is logged and the field
    // keeps its default.
    value = json.getString(keys[17]);
    if (value != null) {
      try {
        annotationData.setPdfSignaturePositionOnPage(Integer.parseInt(value));
      } catch (Exception exception) {
        Logger.logException(exception);
      }
    }

    value = json.getString(keys[18]);
    if (value != null) {
      try {
        annotationData.setSigPosTemplateId(Long.valueOf(value));
      } catch (Exception exception) {
        Logger.logException(exception);
      }
    }

    value = json.getString(keys[19]);
    if (value != null) {
      annotationData.setSigPosKeyword(value);
    }

    value = json.getString(keys[20]);
    if (value != null) {
      try {
        annotationData.setSigPosAlignment(Integer.parseInt(value));
      } catch (Exception exception) {
        Logger.logException(exception);
      }
    }

    value = json.getString(keys[21]);
    if (value != null) {
      annotationData.setPdfSigShowTime(Boolean.parseBoolean(value));
    }

    value = json.getString(keys[22]);
    if (value != null) {
      annotationData.setIsEndorsement(Boolean.parseBoolean(value));
    }

    value = json.getString(keys[23]);
    if (value != null) {
      annotationData.setIsInitials(Boolean.parseBoolean(value));
    }

    value = json.getString(keys[24]);
    if (value != null) {
      annotationData.setIsVirtualFormField(Boolean.parseBoolean(value));
    }

    value = json.getString(keys[25]);
    if (value != null) {
      annotationData.setPdfSigAnnotContactInfoTypeId(Integer.parseInt(value));
    }

    return annotationData;
  }

  /**
   * Stores the built text as the item's contact info. Type 0 with a non-empty DN returns early.
   * Otherwise the common name is split into surname and givenName, the first switch picks a base
   * part by type, and the second switch appends title, name and text parts joined by ", ".
   */
  public static void setContactInfo(PDFAnnotationDataItem annotationData, 
                                    int annotContactInfoTypeId,
                                    String cert_SubjectDN,
                                    String cert_CommonName, 
                                    String cert_Title,
                                    String cert_GivenName,
                                    String cert_Surname,
                                    String cert_subjectTitle,
                                    String cert_subjectName,
                                    String cert_subjectText) {
    /*
     * IMPORTANT! For contact info type 0 the complete subject DN is used whenever it is given.
     */
    if ((annotContactInfoTypeId == 0) && StringUtil.isNotEmpty(cert_SubjectDN)) {
      annotationData.setPdfSigContactInfo(cert_SubjectDN);
      return;
    }
    StringBuilder sb = new StringBuilder();
    String surname = null;
    String givenName = null;

    if (!StringUtil.isNullOrEmpty(cert_CommonName)) {
      // determine surname and givenName from CommonName
      // test for , as seperator
      String[] names;
      // Whether the name contains a comma decides both the split rule and which part counts as
      // surname.
      boolean separatedByComma = cert_CommonName.contains(",");
      if (separatedByComma) {
        names = StringUtil.splitOnAnyChar(cert_CommonName, listSeparators);
      } else {
        names = StringUtil.splitOnAnyChar(cert_CommonName, nameSeparators);
      }
      if (names != null && names.length != 0) {
        if (names.length > 1) {
          if (separatedByComma) {
            // With commas, the last part, trimmed, becomes surname and the first becomes
            // givenName; any parts between them are ignored.
            surname = names[names.length - 1].trim();
            givenName = names[0].trim();
          } else {
            int index = 0;
            // ignore titles
            final Set<String> titles = new HashSet<String>(Arrays.asList("Dr.", "PhD"));
            // index ends up one past the last title found: for the parts Dr., Anna, Berg it is 1,
            // so surname is Anna and givenName is Berg. Titles must match exactly, with the same
            // case, on the untrimmed parts.
            for (int j = 0; j < names.length; j++) {
              if (titles.contains(names[j])) {
                index = j + 1;
              }
            }
            // A title in last position pushes index past the end, for example Anna, PhD gives 2,
            // so the first part is used instead.
            if (index >= names.length) {
              index = 0;
            }
            surname = names[index].trim();
            givenName = names[names.length - 1].trim();
          }
        } else {
          // A single part becomes the surname, with an empty givenName.
          surname = names[0].trim();
          givenName = "";
        }
      }
    }
    // Types 1 to 24 form groups by remainder: 1, 4, … 22 start with the full name, 2, 5, … 23 with
    // the given name, and 3, 6, … 24 with title and surname. Type 0 uses the common name alone,
    // and 25 has no base part.
    if (annotContactInfoTypeId >= 0 && annotContactInfoTypeId <= 25) {

      String annotContactInfo = null;

      // set base parameters of annotation contact info.
      switch (annotContactInfoTypeId) {
        case 0:
          sb.append(cert_CommonName);
          break;

        case 1:
        case 4:
        case 7:
        case 10:
        case 13:
        case 16:
        case 19:
        case 22:

          // The common name takes priority. The title is put in front unless the name already
          // starts with it: with title Dr, the name Anna Berg becomes Dr Anna Berg, while Dr Anna
          // Berg stays as it is.
          if (!StringUtil.isNullOrEmpty(cert_CommonName)) {
            // use cert_CommonName always first
            if ((cert_Title != null) && (!cert_CommonName.startsWith(cert_Title))) {
              sb.append(cert_Title).append(" ");
            }
            sb.append(cert_CommonName);
          } else {
            // Without a common name, title, given name and surname are joined by single spaces,
            // and null parts are skipped.
            if (cert_GivenName != null || cert_Surname != null) {
              if (cert_Title != null) {
                sb.append(cert_Title);
              }
              if (cert_GivenName != null) {
                if (sb.length() > 0) {
                  sb.append(" ");
                }
                sb.append(cert_GivenName);
              }
              if (cert_Surname != null) {
                if (sb.length() > 0) {
                  sb.append(" ");
                }
                sb.append(cert_Surname);
              }
            }
          }
          break;

        case 2:
        case 5:
        case 8:
        case 11:
        case 14:
        case 17:
        case 20:
        case 23:
          // The certificate's given name is preferred; otherwise the surname parsed from the
          // common name is used.
          if (cert_GivenName != null) {
            sb.append(cert_GivenName);
          } else {
            if (surname != null) {
              sb.append(surname);
            }
          }
          break;

        case 3:
        case 6:
        case 9:
        case 12:
        case 15:
        case 18:
        case 21:
        case 24:

          // The given-name branches apply only when no title plus surname string was built just
          // above.
          annotContactInfo = null;
          // With title Dr and surname Berg, this gives Dr Berg.
          if (cert_Title != null && null != cert_Surname) {
            annotContactInfo = cert_Title + " " + cert_Surname;
          }
          if (cert_Title == null
              && null != givenName
              && null != cert_Surname
              && givenName.endsWith(cert_Surname)) {
            annotContactInfo = givenName;
          } else if (givenName != null && annotContactInfo == null) {
            annotContactInfo = givenName;
          }
          if (null != annotContactInfo) {
            sb.append(annotContactInfo);
          }
          break;
      }
      
      // append the additional subject details for the type
      switch (annotContactInfoTypeId) {

        // After the base part: types 4 to 6 and 25 add text, 7 to 9 add name, 10 to 12 add name
        // and text, 13 to 15 add title, 16 to 18 add title and name, 19 to 21 add title and text,
        // and 22 to 24 add title, name and text. Types 0 to 3 add nothing.
        case 4:
        case 5:
        case 6:
        case 25:
          appendText(cert_subjectText, sb);
          break;

        case 16:
        case 17:
        case 18:
          appendTitle(cert_subjectTitle, sb);
          // fall through
        case 7:
        case 8:
        case 9:
          appendName(cert_subjectName, sb);
          break;

        case 22:
        case 23:
        case 24:
          appendTitle(cert_subjectTitle, sb);
          // fall through
        case 10:
        case 11:
        case 12:
          appendName(cert_subjectName, sb);
          appendText(cert_subjectText, sb);
          break;

        case 13:
        case 14:
        case 15:
          appendTitle(cert_subjectTitle, sb);
          break;

        case 19:
        case 20:
        case 21:
          appendTitle(cert_subjectTitle, sb);
          appendText(cert_subjectText, sb);
          break;
      }
    } else {
      // unknown type
      
      Logger.logWarning("Found invalid pdf signature annotation contact info type '"
          + annotContactInfoTypeId
          + "'. Use common name for signature annotation.");
      // An unknown type ignores the parsed names and uses the raw common name, or leaves the text
      // empty when that name is null.
      if (cert_CommonName != null) {
        sb.append(cert_CommonName);
      }
    }
    // On this path the contact info is always overwritten, with an empty string when no part
    // applied.
    annotationData.setPdfSigContactInfo(sb.toString());
  }

  /**
   * The three append helpers work alike: they skip null or empty input and add ", " only after
   * existing text, so a separator never comes first.
   */
  private static void appendText(String description, StringBuilder sb) {
    if (StringUtil.isNotEmpty(description)) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(description);
    }
  }

  private static void appendName(String name, StringBuilder sb) {
    if (StringUtil.isNotEmpty(name)) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(name);
    }
  }
  
  private static void appendTitle(String title, StringBuilder sb) {
    if (StringUtil.isNotEmpty(title)) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(title);
    }
  }

}
