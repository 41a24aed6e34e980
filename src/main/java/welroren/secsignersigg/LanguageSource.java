package welroren.secsignersigg;

/**
 * Gives the language identifier to use for the current request, for example "de" or "en".
 */
public interface LanguageSource {

	String getName();
}
