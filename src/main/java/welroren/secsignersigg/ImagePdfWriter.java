package welroren.secsignersigg;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Writes images into a new PDF document.
 */
public class ImagePdfWriter
{
    /**
     * Creates a new PDF document containing a list of images.
     *
     * @param images the images
     * @param pageSize the page size; if null, each page gets the size of its image plus a margin
     * @param privateText custom private string to add to the document
     * @return the new PDF document
     * @throws IOException if I/O fails
     * @throws ParseException if the created document cannot be parsed
     */
    private static PdfDocument imagesToPdf(List<? extends RenderedImage> images, PdfRectangle pageSize, String privateText) throws IOException, ParseException
    {
        Logger.logInfo("Create pdf document from images (" + (images != null ? images.size() : 0) + "pages)");

        PdfDocument doc = new PdfDocument();
        PdfDictionary trailer = new PdfDictionary(doc);
        PdfDictionary catalog = new PdfDictionary(doc);
        PdfDictionary info = new PdfDictionary(doc);
        PdfDictionary pagesDict = new PdfDictionary(doc); // container for the pages
        PdfArray kids = new PdfArray(); // for each image, add a page

        trailer.putEntry("Root", doc.addIndirectObject(catalog));
        trailer.putEntry("Info", doc.addIndirectObject(info));

        // Both ID entries share one seed, so the document starts with identical permanent and
        // changing identifiers; two documents made in the same millisecond get the same ID.
        String idSeed = String.valueOf(System.currentTimeMillis());
        PdfArray idArray = new PdfArray();
        idArray.append(new PdfHexString(idSeed));
        idArray.append(new PdfHexString(idSeed));
        trailer.putEntry("ID", idArray);

        // struct tree root for PDF/A documents
        PdfDictionary structTreeRoot = new PdfDictionary(doc);
        structTreeRoot.putEntry("Type", PdfName.STRUCT_TREE_ROOT);

        Date date = new Date();
        PdfString pdfDate = PdfDateParser.toPdfDate(date);

        catalog.putEntry("Type", PdfName.CATALOG);
        catalog.putEntry("Pages", doc.addIndirectObject(pagesDict));
        catalog.putEntry("Metadata", doc.addIndirectObject(buildXmpMetadata(doc, date)));
        catalog.putEntry("Lang", new PdfString("de-DE"));
        catalog.putEntry("OutputIntents", buildOutputIntents(doc));
        catalog.putEntry("StructTreeRoot", doc.addIndirectObject(structTreeRoot));

        info.putEntry("Creator", new PdfString("WelroRen PDFConverter"));
        info.putEntry("Producer", new PdfString("WelroRen PDFConverter"));
        info.putEntry("CreationDate", pdfDate);

        pagesDict.putEntry("Type", PdfName.PAGES);
        pagesDict.putEntry("Kids", kids);
        pagesDict.putEntry("Count", new PdfInteger(images.size()));

        PdfDictionary resources = new PdfDictionary(doc);

        PdfDictionary xObjects = new PdfDictionary(doc);

        String namePrefix = "I";
        DecimalFormat format = new DecimalFormat("000");

        for (int i = 0; i < images.size(); i++)
        {
            String imageName = namePrefix + format.format(i);

            RenderedImage image = images.get(i);
            int w = image.getWidth();
            int h = image.getHeight();

            // Without a page size the page is 100 units larger than the image in each direction,
            // so a 600x400 image gets a 700x500 media box.
            final int margin = 100;
            // choose the geometry from the given page size or create a new page
            PdfRectangle mediaBox = pageSize == null ?
                    new PdfRectangle(0, 0, w + margin, h + margin) :
                    pageSize;
            // margins relative to the page width
            int expandX = (int)(mediaBox.urx * 0.055);
            // Both margins come from the page width (urx), never the height: a 1000 unit wide page
            // gives expandX 55 and expandY 27.
            int expandY = (int)(mediaBox.urx * 0.0278);

            boolean isBilevel = ImageUtils.isBilevel(image);
            // Compression 4 makes the K value below stay -1; the branches for 3 and 2 can only be
            // reached if this value changes.
            int compression = 4;
            int bitsPerComponent;
            boolean useTiff = false;
            boolean useJpeg = false;
            // One slot is enough for the JPEG path; the TIFF path replaces the whole array with
            // the encoder's result.
            byte[][] data = new byte[1][];

            if (isBilevel)
            {
                bitsPerComponent = 1;
                useTiff = true;

                TiffDirectory directory = new TiffDirectory();
                directory.setReduced(false);
                directory.setTiled(true);

                // encode TIFF using CCITT
                try
                {
                    // If the directory rejects the compression setting, encoding goes on with
                    // whatever compression the directory already holds.
                    directory.setCompressionScheme(compression);
                }
                catch (Exception ex)
                {
                    // ignored
                }
                TiffEncoder encoder = new TiffEncoder(directory);
                try
                {
                    // Only the first encoded page, data[0], is written into the image stream; any
                    // further arrays are not used.
                    data = encoder.encodePages(image);
                }
                catch (Exception ex)
                {
                    Logger.logException(ex);
                    throw new IOException("cant encode imagedata: " + ex.getMessage());
                }
            }
            else
            {
                useJpeg = true;
                bitsPerComponent = 8;
                try
                {
                    data[0] = ImageEncoder.encodeJpeg(image, true);
                }
                catch (Exception ex)
                {
                    Logger.logException(ex);
                    throw new IOException("cant encode imagedata: " + ex.getMessage());
                }
            }

            // setup the page
            PdfDictionary page = new PdfDictionary(doc);
            // The page is added to Kids before its entries are filled in, so page order follows
            // the image order.
            kids.append(doc.addIndirectObject(page));
            PdfArray boundary = new PdfArray();
            boundary.append(PdfInteger.ZERO);
            boundary.append(PdfInteger.ZERO);
            boundary.append(new PdfInteger((int)mediaBox.urx));
            boundary.append(new PdfInteger((int)mediaBox.ury));

            PdfDictionary contentStream = new PdfDictionary(doc);

            page.putEntry("Type", PdfName.PAGE);
            // Every page shares one Resources dictionary and one XObject dictionary, so each image
            // needs a distinct name; the three digit format gives I000, I001 and so on, and it
            // grows to four digits after 999 images.
            page.putEntry("Resources", resources);
            page.putEntry("MediaBox", boundary);
            page.putEntry("Contents", doc.addIndirectObject(contentStream));
            // The parent reference is taken from the catalog so that each page points to the same
            // indirect Pages object listed there.
            page.putEntry("Parent", catalog.getEntry("Pages"));

            if (privateText != null)
            {
                PdfDictionary pieceInfo = new PdfDictionary(doc);
                PdfDictionary app = new PdfDictionary(doc);
                pieceInfo.putEntry("WelroRen", app);
                app.putEntry("LastModified", pdfDate);
                app.putEntry("Private", new PdfString(privateText));
                page.putEntry("LastModified", pdfDate);
                page.putEntry("PieceInfo", pieceInfo);
            }

            String creatorValue = "WelroRen PDFConverter";
            String titleValue = "pdf page";
            // if this is a signature certificate, set new properties
            if (image instanceof TiffImage)
            {
                // Tag 37000 in the TIFF directory marks the image as a signature certificate and
                // changes the page's creator and title.
                if (((TiffImage)image).getDirectory().getField(37000) != null)
                {
                    creatorValue = "WelroRen";
                    titleValue = "Certificate";
                }
            }

            PdfDictionary metaDir = new PdfDictionary(doc);
            metaDir.putEntry("Type", PdfName.METADATA);
            metaDir.putEntry("Subtype", PdfName.XML);

            // Creator and title are concatenated into the XML without escaping; they are only the
            // fixed strings set above.
            String xml = "<?xpacket begin=''" + " id='W5M0MpCehiHzreSzNTczkc9d'?>" +
                    "\n<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:iX='http://ns.adobe.com/iX/1.0/'>" +
                    "\n\n<rdf:Description about=''" +
                    " xmlns='http://purl.org/dc/elements/1.1/' xmlns:dc='http://purl.org/dc/elements/1.1/'>";
            xml += "\n<dc:creator>" + creatorValue + "</dc:creator>";
            xml += "\n<dc:title>" + titleValue + "</dc:title>";
            xml += "\n</rdf:Description>" + "\n\n</rdf:RDF>";
            xml += "\n<?xpacket end='r'?>";
            metaDir.setStreamData(xml.getBytes(StandardCharsets.UTF_8), false);
            page.putEntry("Metadata", doc.addIndirectObject(metaDir));

            // setup the image: scale it into the page and draw it
            contentStream.setStreamData(
                    ("q q \n" + (mediaBox.urx - expandX) + " 0 0 " + (mediaBox.ury - expandX) + " " +
                            expandY + " 0 cm /" + imageName + " Do \nQ Q").getBytes(StandardCharsets.UTF_8), true);

            PdfDictionary imageItem = new PdfDictionary(doc);

            resources.putEntry("XObject", xObjects);
            xObjects.putEntry(imageName, doc.addIndirectObject(imageItem));

            imageItem.putEntry("Type", PdfName.XOBJECT);
            imageItem.putEntry("Subtype", PdfName.IMAGE);
            imageItem.putEntry("Name", new PdfName("/" + imageName));
            imageItem.putEntry("Width", new PdfInteger(w));
            imageItem.putEntry("Height", new PdfInteger(h));
            if (useTiff)
            {
                // CCITT data is 1 bit per component and needs a single gray component; DCT data
                // here is RGB at 8 bits.
                imageItem.putEntry("ColorSpace", PdfName.DEVICE_GRAY);
            }
            else
            {
                imageItem.putEntry("ColorSpace", PdfName.DEVICE_RGB);
            }
            imageItem.putEntry("BitsPerComponent", new PdfInteger(bitsPerComponent));

            if (useTiff)
            {
                // K parameter of the CCITT filter
                int ccittType = -1;
                if (compression == 3)
                {
                    ccittType = 0;
                }
                else if (compression == 2)
                {
                    ccittType = 1;
                }

                PdfDictionary decodeParms = new PdfDictionary(doc);

                decodeParms.putEntry("K", new PdfInteger(ccittType));
                decodeParms.putEntry("Columns", new PdfInteger(w));
                decodeParms.putEntry("Rows", new PdfInteger(h));
                imageItem.putEntry("DecodeParms", decodeParms);
                imageItem.putEntry("Filter", PdfName.CCITT_FAX_DECODE);
                imageItem.setStreamData(data[0], false);
            }
            else if (useJpeg)
            {
                imageItem.putEntry("Filter", PdfName.DCT_DECODE);
                imageItem.setStreamData(data[0], false);
            }
            else
            {
                // This branch is reached only if neither encoding flag is set, and the flags above
                // always set one of them.
                imageItem.setStreamData(data[0], true);
            }
        }
        doc.addTrailer(trailer); // add the trailer

        byte[] dataArray = doc.saveToBytes(); // bytes of the PDF file

        // return the PDF Document
        try
        {
            // The saved bytes are parsed again so the caller gets a document read back from its
            // final serialized form.
            return new PdfDocument(dataArray);
        }
        catch (PdfException ex)
        {
            // A PdfException error code becomes the ParseException error offset.
            throw new ParseException(ex.getMessage(), ex.getErrorCode());
        }
    }

    /**
     * Builds the XMP metadata stream for the document.
     *
     * @param doc the PDF document
     * @param date the creation date
     * @return the metadata stream dictionary
     * @throws ParseException if parsing fails
     */
    private static PdfDictionary buildXmpMetadata(PdfDocument doc, Date date) throws ParseException
    {
        XmlElement xmpMeta = new XmlElement("x", "xmpMeta");
        xmpMeta.setNamespace("x", "adobe:ns:meta/");

        XmlElement rdf = new XmlElement("rdf", "RDF");
        rdf.setNamespace("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        xmpMeta.addChild(rdf);

        // add a RDF element for the PDFA identification schema
        XmlElement idSchema = new XmlElement("rdf", "Description");
        idSchema.setAttribute("rdf:about", "");
        idSchema.setNamespace("pdfaid", "http://www.aiim.org/pdfa/ns/id/");
        rdf.addChild(idSchema);

        // part of the conformance
        XmlElement part = new XmlElement("pdfaid", "part");
        // Part 1 and conformance A mark the document as PDF/A-1a; the catalog's StructTreeRoot,
        // Lang and OutputIntents support this claim.
        part.addText(new XmlText("1"));
        idSchema.addChild(part);

        // add the level of the conformance
        XmlElement conformance = new XmlElement("pdfaid", "conformance");
        conformance.addText(new XmlText("A"));
        idSchema.addChild(conformance);

        // add the generic PDF schema as child
        XmlElement pdfSchema = new XmlElement("rdf", "Description");
        pdfSchema.setAttribute("rdf:about", "");
        pdfSchema.setNamespace("pdf", "http://ns.adobe.com/pdf/1.3/");
        rdf.addChild(pdfSchema);

        // set the producer
        XmlElement producer = new XmlElement("pdf", "Producer");
        producer.addText(new XmlText("WelroRen PDFConverter"));
        pdfSchema.addChild(producer);

        // add the XMP basic schema
        XmlElement xmpSchema = new XmlElement("rdf", "Description");
        xmpSchema.setAttribute("rdf:about", "");
        xmpSchema.setNamespace("xmp", "http://ns.adobe.com/xap/1.0/");
        rdf.addChild(xmpSchema);

        // set the creator tool
        XmlElement creatorTool = new XmlElement("xmp", "CreatorTool");
        creatorTool.addText(new XmlText("WelroRen PDFConverter"));
        xmpSchema.addChild(creatorTool);

        // set the creation time
        XmlElement createDate = new XmlElement("xmp", "CreateDate");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String dateString = format.format(date);
        // write the zone offset as +hh:mm
        dateString = dateString.substring(0, dateString.length() - 2) + ":" + dateString.substring(dateString.length() - 2);
        createDate.addText(new XmlText(dateString));
        xmpSchema.addChild(createDate);

        // The begin attribute holds a byte order mark, written as UTF-8 together with the rest of
        // the packet.
        String xml = "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>";
        xml += xmpMeta.toXmlString();
        xml += "<?xpacket end=\"w\"?>";

        PdfDictionary metaDir = new PdfDictionary(doc);
        metaDir.putEntry("Type", PdfName.METADATA);
        metaDir.putEntry("Subtype", PdfName.XML);
        metaDir.setStreamData(xml.getBytes(StandardCharsets.UTF_8), false);

        return metaDir;
    }

    /**
     * Builds the output intents list for the document.
     *
     * @param doc the PDF document
     * @return the output intent list
     * @throws ParseException if parsing fails
     */
    private static PdfArray buildOutputIntents(PdfDocument doc) throws ParseException
    {
        PdfArray outIntents = new PdfArray();
        PdfDictionary outIntent = new PdfDictionary(doc);
        outIntents.append(doc.addIndirectObject(outIntent));

        // load the sRGB profile
        ICC_Profile iccProfile = ICC_Profile.getInstance(ColorSpace.CS_sRGB);

        // stream holding the ICC profile
        PdfDictionary dict = new PdfDictionary(doc);
        dict.putEntry("N", new PdfInteger(iccProfile.getNumComponents()));
        // The stream holds the raw sRGB ICC profile; N must match the profile's component count,
        // which is 3 for sRGB.
        dict.setStreamData(iccProfile.getData());

        outIntent.putEntry("Type", new PdfName("/OutputIntent"));
        // GTS_PDFA1 is the output intent subtype that PDF/A-1 requires.
        outIntent.putEntry("S", new PdfName("/GTS_PDFA1"));
        outIntent.putEntry("OutputConditionIdentifier", new PdfString("sRGB IEC61966-2.1"));
        outIntent.putEntry("DestOutputProfile", doc.addIndirectObject(dict));

        return outIntents;
    }

    /**
     * Converts an image to a new PDF document.
     *
     * @param image the image
     * @param pageSize the page size or null
     * @return the converted PDF document
     * @throws IOException if I/O fails
     * @throws ParseException if parsing fails
     */
    public static PdfDocument convert(RenderedImage image, PdfRectangle pageSize) throws IOException, ParseException
    {
        return convert(image, pageSize, null);
    }

    /**
     * Converts an image to a new PDF document.
     *
     * @param image the image
     * @param pageSize the page size or null
     * @param privateText custom private string to add to the document, or null
     * @return the converted PDF document
     * @throws IOException if I/O fails
     * @throws ParseException if parsing fails
     */
    public static PdfDocument convert(RenderedImage image, PdfRectangle pageSize, String privateText) throws IOException, ParseException
    {
        if (image instanceof MultiImage)
        {
            // A MultiImage is read through the ImageSequence view, so every image it holds becomes
            // one page.
            return imagesToPdf(((MultiImage)image).getImages(), pageSize, privateText);
        }
        else
        {
            // A single image is wrapped so both paths share the list-based conversion.
            TiffDocument tiffDocument = new TiffDocument();
            tiffDocument.addImage(image);
            return imagesToPdf(tiffDocument.getImages(), pageSize, privateText);
        }
    }
}
