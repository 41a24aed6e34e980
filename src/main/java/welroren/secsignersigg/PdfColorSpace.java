/*
 * Converts PDF color component arrays into RGB floats and java.awt.Color values according to an
 * integer color space code, the numbering shared by typeCodeOf, nameOfType and colorSpaceFor.
 * Instances come from create, and setters then fill in the per-space data: lookup table, Lab
 * range, white point, gamma, separation and base names, and the PostScriptFunction that maps
 * separation inputs. toColor calls toRgbComponents, which dispatches on the code to a private
 * converter. Lab results are cached in rgbCache, so an instance keeps state between calls.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PdfColorSpace {
    /**
     * Color space code as numbered by typeCodeOf; -1 when the name was not recognized.
     */
    private int type;
    /**
     * baseName is the space that separation function outputs are expressed in, defaulting to
     * DeviceRGB; separationName is only read for logging and the Black check.
     */
    private String separationName, baseName;
    /**
     * lookupTable holds packed 0xRRGGBB entries for Indexed colors and stays null until
     * setLookupTable is called; indexHigh is only passed on to the function's sizes.
     */
    private int[] lookupTable, indexHigh;
    /** /Range */
    private float range[] = {-100, 100, -100, 100};
    /**
     * Scale factors for X, Y and Z in the CalGray and Lab conversions; range, above, holds the a
     * and b minimum and maximum used to clamp Lab input.
     */
    private float whitePoint[] = {0, 1, 0};
    /**
     * Only the first entry is read, as the CalGray exponent.
     */
    private float gamma[] = {1, 1, 1};

    /** function used to map the separation colorspace */
    private PostScriptFunction function = new PostScriptFunction(0);
    /** stores a mapping from lab-colors to rgb-colors */
    private Map<Integer,Integer> rgbCache = new HashMap<Integer,Integer>();
    /**
     * Java color space whose toRGB performs the final step for CalGray, ICCBased and Lab; it is
     * chosen from the code and can be replaced through setColorSpace.
     */
    private ColorSpace colorSpaceType;


    /**
     * use {@link #create(String)}
     */
    private PdfColorSpace(int type) {
        // Separation colors are read as RGB until setBaseName says otherwise.
        baseName = "DeviceRGB";
        this.type = type;
        colorSpaceType = colorSpaceFor(this.type);
    }

    /**
     * <p>creates a pdfcolorspace-object for the passed colorspace type code</p>
     * @param type
     */
    public static PdfColorSpace create(int type) {
        return new PdfColorSpace(type);
    }

    /**
     * <p>creates a pdfcolorspace-object by passing a colorspace name,
     * a leading slash is ignored</p>
     * @param params
     */
    public static PdfColorSpace create(String params) {
        // params must not be null; for /DeviceCMYK the slash is removed and typeCodeOf gives 2.
        if (params.startsWith("/")) {
            params = params.substring(1);
        }
        final int type = PdfColorSpace.typeCodeOf(params);
        return new PdfColorSpace(type);
    }

    public void setColorSpace(ColorSpace colorSpace) {
        // A null argument leaves the current color space in place.
        if (colorSpace != null) {
            colorSpaceType = colorSpace;
        }
    }

    public int getType() {
        return type;
    }

    /**
     * <p>returns the java colorspace for the pdfcolorspace type</p>
     * <p>NEVER RETURN NULL!</p>
     */
    public static ColorSpace colorSpaceFor(final int type) {
        // Gray codes map to the gray space, CalRGB and Lab map to CIEXYZ so XYZ values can be
        // converted, and every other code, including -1, maps to sRGB.
        switch (type) {
        case 3: // DeviceGray
        case 8: // CalGray
            return ColorSpace.getInstance(ColorSpace.CS_GRAY);
        case 9: // CalRGB
        case 10: // Lab
            return ColorSpace.getInstance(ColorSpace.CS_CIEXYZ);
        default:
            return ColorSpace.getInstance(ColorSpace.CS_sRGB);
        }
    }

    /**
     * converts the float-values for a specific color (depend on the
     * pdfcolorspace and the number of params) into float-values for rgb
     */
    public float[] toRgbComponents(final float[] values) {
        // Null input gives black rather than an error.
        if (values == null) {
            return new float[] {0, 0, 0};
        }
        switch (type) {
        case 2: // DeviceCMYK
            return cmykToRgb(values);
        case 3: // DeviceGray
            final float[] valueCopy;
            // No components gives a fixed dark gray; a value above 1 is read on a 0 to 255 scale,
            // so 128 becomes about 0.502.
            if (values.length == 0) {
                valueCopy = new float[] {0.2509f, 0.2509f, 0.2509f};
            } else {
                float value = values[0];
                if (value > 1) {
                    value = value / 255f;
                }
                valueCopy = new float[] {value, value, value};
            }
            return valueCopy;
        case 5: // Separation
            return separationToRgb(values);
        case 6: // ICCBased
            return iccToRgb(values);
        case 7: // Indexed
            return indexedToRgb(values);
        case 8: // CalGray
            return calibratedGrayToRgb(values);
        case 10: // Lab
            return labToRgb(values);
        default:
            // Codes without their own converter, such as DeviceRGB, DeviceN, CalRGB, Pattern and
            // -1, go here: one value is gray, three are copied, four keep the first three, and any
            // other count is black.
            switch (values.length) {
            case 1:
                final float v = values[0];
                return new float[] {v, v, v};
            case 3:
                {
                    final float r = values[0];
                    final float g = values[1];
                    final float b = values[2];
                    return new float[] {r, g, b};
                }
            case 4:
                {
                    final float r = values[0];
                    final float g = values[1];
                    final float b = values[2];
                    return new float[] {r, g, b};
                }
            default:
                return new float[] {0, 0, 0};
            }
        }
    }

    /**
     * converts the float-values for a specific color (depend on the
     * pdfcolorspace and the number of params) into a color
     */
    public Color toColor(final float[] values) {
        final float[] rgb = toRgbComponents(values);

        // Components must lie between 0 and 1 for the float Color constructor, which throws
        // otherwise.
        if (rgb == null) {
            return Color.white;
        }
        switch (rgb.length) {
        case 0:
            return Color.white;
        case 1:
            return new Color(rgb[0], rgb[0], rgb[0]);
        default:
            return new Color(rgb[0], rgb[1], rgb[2]);
        }
    }

    /**
     * handling the separation-colorspace
     */
    private final float[] separationToRgb(final float[] valuesSeparation) {
        float valuesChanged[] = function.evaluate(valuesSeparation);
        // The mapping still runs for unlisted function types; they only add two log lines.
        final int functionType = function.getFunctionType();
        // only the function types 0, 2, 3 and 4 can be mapped
        if (functionType != 0 && functionType != 2
                && functionType != 3 && functionType != 4) {
            Logger.logInfo("cannot map "
                    + (separationName != null ? separationName : "separated " + baseName) + " into rgb");

            Logger.logInfo("unknown function type " + functionType
                    + " for mapping separation colorspot into rgb colorspace");
        }
        // A function with no result gives black.
        if (valuesChanged == null) {
            valuesChanged = new float[] {0, 0, 0};
        }
        switch (PdfColorSpace.typeCodeOf(baseName)) {
        case 2: // DeviceCMYK
            // A four-value output is read as CMYK; C 0.2 and K 0.5 give red 1 - 0.7 = 0.3.
            if (valuesChanged.length == 4) {
                valuesChanged = cmykToRgb(valuesChanged);
            }
            // For the Black separation the result must be a neutral gray with equal channels;
            // otherwise it is replaced by black after a warning.
            if ("Black".equals(separationName)) {
                if (valuesChanged[0] != valuesChanged[1] || valuesChanged[0] != valuesChanged[2]) {
                    Logger.logWarning("sampled seperation color " + Arrays.toString(valuesChanged)
                            + " does not match pantone name '" + separationName + "'");

                    valuesChanged = new float[] {0, 0, 0};
                }
            }
            return valuesChanged;
        case 10: // Lab
            return labToRgb(valuesChanged);
        default:
            return valuesChanged;
        }
    }

    private final float[] calibratedGrayToRgb(final float[] values) {
        final float[] valuesXYZ = new float[3];
        // Needs at least one value: A raised to gamma[0] scales each white point entry, so A 0.5
        // with gamma 1 gives half the white point.
        final float valueGamma = (float) Math.pow(values[0], gamma[0]);
        valuesXYZ[0] = whitePoint[0] * valueGamma;
        valuesXYZ[1] = whitePoint[1] * valueGamma;
        valuesXYZ[2] = whitePoint[2] * valueGamma;
        return colorSpaceType.toRGB(valuesXYZ);
    }

    private final float[] iccToRgb(final float[] values) {
        // One component is read as gray; with an ICC color space Java converts directly; otherwise
        // at least four values are read as CMYK.
        if (values.length == 1) {
            return new float[] {values[0], values[0], values[0]};
        } else if (colorSpaceType instanceof ICC_ColorSpace) {
            return colorSpaceType.toRGB(values);
        } else {
            return cmykToRgb(values);
        }
    }

    private final float[] indexedToRgb(final float[] values) {
        // Rounds the value to an index and clamps it into the table, so 2.6 reads entry 3 and -1
        // reads entry 0; entry 0xFF8000 yields 1.0, about 0.502 and 0. Needs a table from
        // setLookupTable.
        int valueInt = Math.round(values[0]);
        if (valueInt < 0) {
            valueInt = 0;
        }
        if (valueInt >= lookupTable.length) {
            valueInt = lookupTable.length - 1;
        }
        final int lookupTableValue = lookupTable[valueInt];
        final float[] result = new float[3];
        result[0] = ((lookupTableValue >> 16) & 0xFF) / 255f;
        result[1] = ((lookupTableValue >> 8) & 0xFF) / 255f;
        result[2] = (lookupTableValue & 0xFF) / 255f;
        return result;
    }

    private final float[] labToRgb(float[] values) {
        // Any count other than three gives gray from the first value, read on a 0 to 255 scale
        // when it exceeds 1.
        if (values.length != 3) {
            if (values[0] > 1) {
                values = new float[] {values[0] / 255f, values[0] / 255f, values[0] / 255f};
            } else {
                values = new float[] {values[0], values[0], values[0]};
            }
        } else {
            float l = values[0];
            float a = values[1];
            float b = values[2];
            // L is clamped to 0..100, a to range[0]..range[1] and b to range[2]..range[3].
            if (l < 0) {
                l = 0;
            } else if (l > 100) {
                l = 100;
            }

            if (a < range[0]) {
                a = range[0];
            } else if (a > range[1]) {
                a = range[1];
            }
            if (b < range[2]) {
                b = range[2];
            } else if (b > range[3]) {
                b = range[3];
            }

            // The cache key puts integer L in the top byte, with a and b offset by their minimums
            // below it; with the default range, L 50, a 0, b 0 gives (50 << 16) + (100 << 8) +
            // 100. Fractions are truncated, so values that differ only in them share one entry.
            final Integer lab = ((int) l << 16) + ((int) (a - range[0]) << 8) + (int) (b - range[2]);
            Integer rgb = rgbCache.get(lab);
            int r;
            int g;
            int bOut;
            if (rgb != null) {
                final int rgbValue = rgb;
                r = (rgbValue >> 16) & 0xFF;
                g = (rgbValue >> 8) & 0xFF;
                bOut = rgbValue & 0xFF;
            } else {

                // Standard inverse of the CIE Lab formulas: f(Y) = (L + 16) / 116, then each f is
                // cubed above 6/29 or taken from the linear segment below it, and scaled by the
                // white point.
                float fy = (l + 16f) / 116f;
                float fx = fy + a / 500;
                float fz = fy - b / 200;
                final float[] lab2 = new float[] {fx, fy, fz};
                float[] value = new float[3];
                for (int i = 0; i < 3; i++) {
                    if (lab2[i] >= 6f / 29f) {
                        value[i] = whitePoint[i] * lab2[i] * lab2[i] * lab2[i];
                    } else {
                        value[i] = whitePoint[i] * (3f * (6f / 29f) * (6f / 29f)) * (lab2[i] - 4f / 29f);
                    }
                }

                float[] tmpValue = colorSpaceType.toRGB(value);
                // The toRGB output is scaled to 0..255, truncated and clamped before it is packed
                // into the cached value.
                final int rh = (int) (tmpValue[0] * 255);
                final int gh = (int) (tmpValue[1] * 255);
                final int bh = (int) (tmpValue[2] * 255);

                r = clampByte(rh);
                g = clampByte(gh);
                bOut = clampByte(bh);
                rgb = (r << 16) + (g << 8) + bOut;
                rgbCache.put(lab, rgb);
            }
            values = new float[] {r / 255f, g / 255f, bOut / 255f};
        }
        return values;
    }

    private static int clampByte(int rh) {
        // Clamps into 0..255, so -3 becomes 0 and 300 becomes 255.
        if (rh < 0) {
            rh = 0;
        }
        return Math.min(rh, 255);
    }

    /**
     * simply converts a cmyk-array into a rgb-array
     */
    private static float[] cmykToRgb(final float[] values) {
        final float[] rgb = new float[3];
        // Needs at least four values; each channel is 1 minus its ink plus black, capped at 1.
        rgb[0] = 1F - Math.min(1F, values[0] + values[3]);
        rgb[1] = 1F - Math.min(1F, values[1] + values[3]);
        rgb[2] = 1F - Math.min(1F, values[2] + values[3]);
        return rgb;
    }

    public void setSeparationName(final String name) {
        this.separationName = name;
    }

    public void setBaseName(final String name) {
        this.baseName = name;
    }

    public void setIndexHigh(final int integer) {
        this.indexHigh = new int[1];
        // A non-positive value falls back to 255; the single-entry array goes to the function's
        // sizes.
        indexHigh[0] = integer > 0 ? integer : 255;
        function.setSizes(indexHigh);
    }

    public void setRange(final float[] range) {
        // A null range keeps the current Lab range but is still passed to the function.
        if (range != null) {
            this.range = range;
        }
        function.setRange(range);
    }

    public void setWhitePoint(final float[] wp) {
        if (wp != null) {
            this.whitePoint = wp;
        }
    }

    public void setGamma(final float[] gamma) {
        if (gamma != null) {
            this.gamma = gamma;
        }
    }

    /**
     * Loads sampled function data with the given bits per sample; the one-argument overload loads
     * a procedure instead.
     */
    public void setFunctionData(final byte[] data, final int bitsPerSample) {
        function.loadSamples(data, bitsPerSample);
    }

    public void setFunctionData(final byte[] data) {
        function.loadProcedure(data);
    }

    public void setFunctionValues(final float[] values) {
        function.setC0(values);
    }

    public void setFunctionDomain(final float[] domain) {
        function.setDomain(domain);
    }

    public void setFunctionRangeValues(final float[] rangeValues) {
        function.setC1(rangeValues);
    }

    public void setFunctionSizes(final int[] size) {
        function.setSizes(size);
    }

    public void setFunctionEncode(final float[] encode) {
        function.setEncode(encode);
    }

    public void setFunctionDecode(final float[] decode) {
        function.setDecode(decode);
    }

    public void setFunctionIndices(final int[] indices) {
        function.setSizes(indices);
    }

    public void setFunctionFactor(final double factor) {
        function.setExponent(factor);
    }

    public void setLookupTable(final int[] lookupTable) {
        if (lookupTable != null) {
            this.lookupTable = lookupTable;
        }
    }

    public void setFunctionType(final int functionType) {
        function.setFunctionType(functionType);
    }

    public void setFunctionBounds(final float[] bounds) {
        function.setThresholds(bounds);
    }

    public void setFunctionOrder(final int order) {
        function.setOrder(order);
    }

    public void setFunctionBitsPerSample(final int bitsPerSample) {
        function.setBitsPerSample(bitsPerSample);
    }

    /**
     * Substring tests run in order, so "CalRGB" matches RGB and yields 1, and any name containing
     * "G" before Separation yields 3 unless it holds "CalGray"; null or unmatched gives -1.
     */
    public static int typeCodeOf(final String type) {
        if (type == null) {
            return -1;
        }
        if (type.contains("DeviceRGB") || type.contains("RGB")) {
            return 1;
        } else if (type.contains("DeviceCMYK") || type.contains("CMYK")) {
            return 2;
        } else if (type.contains("DeviceGray") || (type.contains("G") && !type.contains("CalGray"))) {
            return 3;
        } else if (type.contains("Separation")) {
            return 5;
        } else if (type.contains("ICCBased")) {
            return 6;
        } else if (type.contains("DeviceN")) {
            return 4;
        } else if (type.contains("Indexed")) {
            return 7;
        } else if (type.contains("CalGray")) {
            return 8;
        } else if (type.contains("CalRGB")) {
            return 9;
        } else if (type.contains("Lab")) {
            return 10;
        } else if (type.contains("Pattern")) {
            return 11;
        } else {
            return -1;
        }
    }

    public static String nameOfType(final int type) {
        // Unknown codes, -1 included, fall back to DeviceRGB, the same default the constructor
        // uses for baseName.
        switch (type) {
        case 8:
            return "CalGray";
        case 9:
            return "CalRGB";
        case 2:
            return "DeviceCMYK";
        case 3:
            return "DeviceGray";
        case 4:
            return "DeviceN";
        case 1:
            return "DeviceRGB";
        case 6:
            return "ICCBased";
        case 7:
            return "Indexed";
        case 10:
            return "Lab";
        case 11:
            return "Pattern";
        case 5:
            return "Separation";
        default:
            return "DeviceRGB";
        }
    }
}
