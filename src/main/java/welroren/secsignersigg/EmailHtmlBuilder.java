/*
 * Builds the complete HTML body of a notification email for one recipient and packages it with an
 * optional inline logo. buildEmail writes the head with inline CSS, then appends tables in a fixed
 * order: logo on top, header, content, logo at the bottom, footer. Each table row comes from
 * appendRow, which calls its supplier at once, so rows appear in call order. applyTemplate and
 * renderSnippet substitute variables, labels, the shared URL-fix map and global placeholders into
 * text. TemplateOptions carries the body override and the substitution maps that reach every step.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import welroren.bo.EMailGroup;

class EmailHtmlBuilder {

    /**
     * Creates an email object for the given recipient.
     */
    static SignatureEntryTo buildEmail(RecipientData recipient, AccessFlags flags, EMailGroup egr, Signer2 signer,
            TemplateOptions options, RequestContext ctx, Connection con) throws SecResultException {
        Long orgId = egr.getOrgId();
        // The subject is options.body when that is non-empty, otherwise the recipient label, after
        // placeholder substitution.
        String subject = renderSnippet(recipient.getLabel(), options);
        // The getters of this record supply the fixed text pieces used below, such as the
        // salutation title, the closing street text and the footer contact fields.
        ContactData pattern = EMailGroupDao.getTheme(egr, flags.getComment(), orgId, ctx, con);
        StringBuilder html = new StringBuilder();

        // The subject goes into the title unescaped. Group CSS comes first, then the two resource
        // stylesheets; a missing stylesheet adds only an empty string.
        html.append("<html lang='").append(flags.getComment()).append("'>")
                .append("<head>")
                .append("<meta charset='UTF-8'>")
                .append("<meta name='viewport' content='width=device-width, initial-scale=1.0'>")
                .append("<title>").append(subject).append("</title>").append("<style>")
                .append(ctx.getEmailGroupStyles().buildGroupCss(egr)).append("\n\n\n")
                .append(readResource("css/secsignid_email_pattern_elements.css", orgId)).append("\n\n\n")
                .append(readResource("css/secsignid_email_pattern.css", orgId)).append("</style>")
                .append("</head>").append("<body>").append("<div class='email-container'>");

        OrgTheme theme = ctx.getOrgTheme(orgId);
        byte[] logoData = null;
        ContentItem logo = null;
        try {
            // The logo is scaled to 50 px wide. On an IOException the error is logged and logoData
            // stays null, so the email is built without a logo and appendLogo does nothing.
            logoData = ImageWriter.encodeRaw(ImageUtils.scaleToWidth(theme.getGroupLogoData(egr, con), 50, true));
        } catch (IOException e) {
            Logger.logError("Cannot scale email logo: " + e.getMessage());
            Logger.logException(e);
        }
        if (logoData != null) {
            // Six random bytes give a 12-hex-digit suffix, e.g. "logo.a1b2c3d4e5f6". The img tag
            // later references this value through "cid:".
            String logoId = "logo." + HexUtil.toHex(OidcTokenManager.generateRandomBytes(6));
            logo = new ContentItem(theme.getGroupImageText(egr, con), logoData);
            logo.setDescription(logoId);
            // The path field holds the detected MIME type of the image bytes, not a file path.
            logo.setPath(ImageFormatDetector.getMimeType(logoData));
            logo.setSigned(true);
        }

        Long logoStyle = egr.getEmailLogoAlignm();
        Long logoPosition = egr.getEmailLogoPosition();

        // Logo above the content
        if (AlignmentTypeBl.isTop(logoPosition)) {
            appendLogo(html, logoStyle, logo);
        }

        // The header is written only when getActive is exactly true; null and false both skip it.
        if (SoapUtils.isExactlyTrue(pattern.getActive())) {
            appendHeader(html, subject, flags.getComment(), pattern, recipient, flags, options, theme);
        }

        appendContent(html, pattern, recipient, flags, signer, options, theme, con);
        // Logo below the content
        if (AlignmentTypeBl.isBottom(logoPosition)) {
            appendLogo(html, logoStyle, logo);
        }

        // Append the mail footer
        appendFooter(html, pattern);
        html.append("</div></body></html>");
        // Assemble the email entity.
        return SignatureEntryTo.create(recipient.getSortIndex(), subject, html.toString(), logo);
    }

    /**
     * Reads the specified resource and converts its contents to string (if any).
     */
    static String readResource(String path, Long orgId) {
        // Both a missing resource and a read failure return "", so callers can append the result
        // without checks.
        try {
            DocumentContent resource = WebServer.loadResource(path, orgId, false);
            if (resource == null) {
                return "";
            }
            return new String(resource.getContent(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.logException(e);
            return "";
        }
    }

    @Deprecated
    private static final Map<String, String> urlFixes;
    static {
        Map<String, String> urlFix = new HashMap<>();
        urlFix.put("http://https:/", "https:/");
        urlFix.put("https://https:/", "https:/");
        urlFix.put("http://http:/", "http:/");
        urlFix.put("https://http:/", "http:/");
        urlFixes = Collections.unmodifiableMap(urlFix);
    }

    /**
     * Takes a string, a set of key-value pairs and replaces the keys in the text against their
     * values.
     */
    static String applyTemplate(String text, TemplateOptions options, boolean skipHTMLCheck,
            boolean replaceUmlauts) {
        // Bracketed tags are removed first, then variables, labels, URL fixes and global
        // placeholders. URL fixes run after variables so substituted URLs are corrected.
        StringBuilder b = new StringBuilder(text);
        if (!CollectionUtils.isEmpty(options.tags)) {
            StringUtil.removeBracketedAll(b, options.tags);
        }
        StringUtil.replaceKeysWithFlag(b, options.variables, true);
        StringUtil.replaceKeysWithFlag(b, options.labels, false);
        StringUtil.replaceKeys(b, urlFixes);
        StringUtil.replaceKeysWithFlag(b, EMailValPatternDao.getPlaceholders(), false);

        // Wrapping happens only when replaceUmlauts is true and skipHTMLCheck is false. The two
        // tag checks are separate, so a text with "<html" but no "</html>" gets only the closing
        // part.
        if (replaceUmlauts && !skipHTMLCheck) {
            if (b.indexOf("<html") < 0) {
                b.insert(0, "<html><body>");
            }
            if (b.lastIndexOf("</html>") < 0) {
                b.append("</body></html>");
            }
        }
        return b.toString();
    }

    /**
     * Renders a small snippet of text, usually the subject line.
     */
    static String renderSnippet(String text, TemplateOptions options) {
        // Unlike applyTemplate, this removes no tags, passes false for variables and never adds
        // html/body wrapping.
        StringBuilder b = new StringBuilder();
        if (StringUtil.isNotEmpty(options.body)) {
            b.append(options.body);
        } else {
            b.append(text);
        }
        StringUtil.replaceKeysWithFlag(b, options.variables, false);
        StringUtil.replaceKeysWithFlag(b, options.labels, false);
        StringUtil.replaceKeys(b, urlFixes);
        StringUtil.replaceKeysWithFlag(b, EMailValPatternDao.getPlaceholders(), false);
        return b.toString();
    }

    /**
     * The id becomes the table's CSS class, which the inlined stylesheets target.
     */
    private static StringBuilder openTable(StringBuilder b, String id) {
        return b.append("<table class='").append(id)
                .append("' role='presentation' border='0' width='100%' cellspacing='0'><tbody>");
    }

    private static StringBuilder closeTable(StringBuilder b) {
        return b.append("</tbody></table>");
    }

    private static StringBuilder appendFooter(StringBuilder b, ContactData pattern) {
        openTable(b, "email-footer");
        // A null row class gives an empty class attribute. The zip text sits in a plain div, and
        // each linkHtml call adds nothing when both of its arguments are null.
        appendRow(b, null,
                () -> "<div>" + StringUtil.nonNullOrEmpty(pattern.getZip())
                        + "</div>" + linkHtml(pattern.getCountry(), pattern.getCity(), true)
                        + linkHtml(pattern.getFax(), pattern.getPhone(), true)
                        + linkHtml(pattern.getEmail(), null, true));
        return closeTable(b);
    }

    /**
     * Creates a link-formatted HTML snippet.
     */
    private static String linkHtml(String text, String url, boolean surroundDiv) {
        if (text == null && url == null) {
            return "";
        }
        // A null url gives href "#", and a null text shows the url: linkHtml(null, "x", false)
        // gives "<a class='link' href='x'>x</a>".
        String html = "<a class='link' href='" + StringUtil.nonNullOrDefault(url, "#")
                + "'>" + StringUtil.nonNullOrDefault(text, url) + "</a>";
        if (surroundDiv) {
            return wrapDiv(html);
        }
        return html;
    }

    private static String buttonHtml(String text, String url) {
        // The anchor sits inside the button, so the button's look wraps a normal link.
        return "<button class='btn-s btn-primary'>" + linkHtml(text, url, false) + "</button>";
    }

    private static StringBuilder appendContent(StringBuilder b, ContactData pattern,
            RecipientData recipient, AccessFlags flags, Signer2 signer, TemplateOptions options,
            OrgTheme theme, Connection con) {
        openTable(b, "email-content");
        // Only when getDeleted is exactly true is the signer's escaped display name added after
        // the salutation title.
        if (SoapUtils.isExactlyTrue(pattern.getDeleted())) {
            appendRow(b, "email-salutation-row", () -> pattern.getTitle() + " "
                    + escapeHtml(EmailPatternUtils.getDisplayName(signer, con)));
        } else {
            appendRow(b, "email-salutation-row", pattern::getTitle);
        }

        appendRow(b, "email-body-row", () -> {
            // The body text is the recipient's certificate bytes decoded as UTF-8. Missing tag
            // items are appended, the template is applied, runs of newlines are collapsed to at
            // most two, and the rest become <br>.
            String content = new String(recipient.getCertificate(), StandardCharsets.UTF_8);
            String finalContent = appendMissingItems(recipient.getTags(), content,
                    pattern.getFullName(), theme);
            String mail = applyTemplate(finalContent, options, false, false).trim();
            return wrapParagraph(StringUtil.newlinesToBr(StringUtil.collapseNewlines(mail, 2)));
        });
        // Workflow events: signer names, attachment info and download link
        if (DefaultEmailGroup.isOtherGroupPatternType(recipient.getSortIndex())) {
            // Previous and next signer lines appear only for archived signing roles whose variable
            // is present and non-empty.
            if (flags.isArchived() && recipient.isSigningRole()) {
                String prevSignerName = substitute(options.variables, "WORKFLOW_PREV_SIGNER_NAME");
                if (StringUtil.isNotEmpty(prevSignerName)) {
                    appendRow(b, "email-attachment email-pt-20",
                            () -> wrapParagraph(pattern.getNickname() + " " + escapeHtml(prevSignerName)));
                }
                String nextSignerName = substitute(options.variables, "WORKFLOW_NEXT_SIGNER_NAME");
                if (StringUtil.isNotEmpty(nextSignerName)) {
                    appendRow(b, "email-attachment email-pt-20",
                            () -> wrapParagraph(pattern.getDepartment() + " " + escapeHtml(nextSignerName)));
                }
            }
            EventTo.EventKind kind = ((EventTo) recipient).getKind();
            // For an auto-signed workflow end, a locked flag gives a size line such as "text
            // (5MB)" from getPriority. Otherwise a positive sort order adds the salutation line.
            if (flags.isAutoSign() && (kind == EventTo.EventKind.WORKFLOW_END)) {
                if (flags.isLocked()) {
                    appendRow(b, "email-attachment email-pt-20", () -> wrapParagraph(
                            pattern.getMiddleName() + " (" + flags.getPriority() + "MB)"));
                } else if (flags.getSortOrder() > 0) {
                    appendRow(b, "email-attachment email-pt-20",
                            () -> wrapParagraph(pattern.getSalutation()));
                }
            }
            // In case of a final event, send the download URL
            if (flags.isSendMail() && kind == EventTo.EventKind.WORKFLOW_END) {
                // The same three keys are used by appendHeader's button, so both show the same
                // URL, escaped before it goes into href.
                String url = substitute(options.variables, "SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL",
                        "SIGNATURE_PORTAL_SIGNATURE_URL", "SIGNATURE_PORTAL_DASHBOARD_URL");
                appendRow(b, "email-downloadlink email-pt-20",
                        () -> wrapParagraph(pattern.getFirstName()) + linkHtml(pattern.getLastName(), escapeHtml(url), true));
            }
        }
        appendRow(b, "email-closing", () -> wrapParagraph(pattern.getStreet()));
        return closeTable(b);
    }

    private static String substitute(Map<String, String> variables, String... keys) {
        // Each key is wrapped with '%' before lookup, to match the form of the keys in the
        // variable map.
        return MapHelper.getString(variables, StringUtil.wrapAll(keys, '%'));
    }

    private static String escapeHtml(String text) {
        // Null passes through, and the five HTML-special characters become entities: "A&B" gives
        // "A&amp;B".
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String appendMissingItems(String[] tags, String content, String email,
            OrgTheme theme) {
        StringBuilder b = new StringBuilder(content);
        // The anyMatch pre-check only skips the loop when every tag already occurs. Each absent
        // tag gets its portal code, translated with the given email argument, after two line
        // breaks.
        if (tags != null && Arrays.stream(tags).anyMatch(tag -> b.indexOf(tag) == -1)) {
            for (String portalItem : tags) {
                if (b.indexOf(portalItem) == -1) {
                    String text = PortalMessageTemplates.getPortalUrlCode(portalItem);
                    b.append("<br><br>").append(theme.translate(text, email));
                }
            }
        }
        return b.toString();
    }

    private static String wrapDiv(String text) {
        return "<div>" + StringUtil.nonNullOrEmpty(text) + "</div>";
    }

    private static String wrapParagraph(String text) {
        // Null text gives an empty paragraph inside a div instead of the word "null".
        return wrapDiv("<p>" + StringUtil.nonNullOrEmpty(text) + "</p>");
    }

    private static StringBuilder appendRow(StringBuilder b, String rowCss,
            Supplier<String> content) {
        // The supplier runs right here, so lambdas run in the order rows are appended, each
        // wrapped in its own div.
        return b.append("<tr><td class='").append(StringUtil.nonNullOrEmpty(rowCss)).append("'>")
                .append(wrapDiv(content.get())).append("</td></tr>");
    }

    private static StringBuilder appendHeader(StringBuilder b, String subject, String language,
            ContactData pattern, RecipientData recipient, AccessFlags flags, TemplateOptions options, OrgTheme theme) {
        openTable(b, "email-head").append("<tr><td><div class='email-header'>")
                .append("<h4>").append(subject).append("</h4>");
        // The summary paragraph is always written empty.
        b.append("<div class='email-summary'>").append("<p class='txt-m'>")
                .append("")
                .append("</p>").append("</div>");
        if (DefaultEmailGroup.isOtherGroupPatternType(recipient.getSortIndex())) {
            EventTo.EventKind kind = ((EventTo) recipient).getKind();
            // Send the download URL
            if (flags.isSendMail() && kind == EventTo.EventKind.WORKFLOW_END) {
                String url = substitute(options.variables, "SIGNATURE_PORTAL_WORKFLOW_PORTFOLIO_DOWNLOAD_URL",
                        "SIGNATURE_PORTAL_SIGNATURE_URL", "SIGNATURE_PORTAL_DASHBOARD_URL");
                // The button uses the same label and escaped URL as the download link in
                // appendContent.
                b.append(buttonHtml(pattern.getLastName(), escapeHtml(url)));
            }
        }
        b.append("</div></td></tr>");
        return closeTable(b);
    }

    private static StringBuilder appendLogo(StringBuilder b, Long logoStyle, ContentItem logo) {
        if (logo == null) {
            return b;
        }
        // The displayed height is fixed at 50 px, and the float direction comes from the alignment
        // value.
        int logoSize = 50;
        openTable(b, "email-logo").append("<tr><td>");
        b.append("<div class='preview-logo-container' style='height:").append(logoSize)
                .append("px'>");
        // Angle brackets around the description are stripped so the cid reference matches the
        // content item's id.
        b.append("<img src='").append("cid:").append(StringUtil.stripBoundary(logo.getDescription(), '<', '>'))
                .append("' alt='").append(logo.getName()).append("' height='").append(logoSize).append("px' style='height:100%; ")
                .append(AlignmentTypeBl.toFloatStyle(logoStyle)).append("'>");
        b.append("</div>").append("</td></tr>");
        return closeTable(b);
    }

    /**
     * Immutable holder whose private fields are read directly by the enclosing class's template
     * methods.
     */
    static class TemplateOptions {
        private final String body;
        private final Map<String, String> variables;
        private final Map<String, String> labels;
        private final Set<String> tags;

        public TemplateOptions(String body, Map<String, String> variables,
                Map<String, String> labels, Set<String> tags) {
            this.body = body;
            this.variables = variables;
            this.labels = labels;
            this.tags = tags;
        }
    }

}
