package welroren.secsignersigg;

import java.sql.Connection;

/**
 * Translates a message text, given by its ID, into the language of the caller.
 */
public interface TextTranslating {

    /**
     * The ID is a boxed Long; the implementation decides how a null is handled.
     */
    String translateText(Long messageId, RequestContext ctx, Connection conn) throws ConfigException;

}
