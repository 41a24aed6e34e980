package welroren.secsignersigg;

/**
 * Stellt die Vorschau des aktuell eingestellten Themas dar, ergänzt um die Buttons aus dem Button-Pattern.
 */
public class CustomPreviewHandler extends CustomColorsHandler {

    @Override
    public StringBuilder createHtml() {
      // Same preview pattern as the colours page, followed by the button pattern instead of the
      // colour form.
      return getPatternText("pattern/pattern_custom_preview.html")
          .append(getPatternText("pattern/pattern_custom_buttons.html"));
    }
}
