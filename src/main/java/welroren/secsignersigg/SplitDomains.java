package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

/**
 * Parent domains of a host name, as a FIDO relying party ID may name any of them.
 */
public final class SplitDomains
{
    private SplitDomains()
    {
    }

    /**
     * @return the parent domains from the nearest to the farthest, without the host itself and
     *         without the top level domain, for example "b.example.com" and "example.com" for
     *         "a.b.example.com"
     */
    public static List<String> splitIntoParentDomains(String host)
    {
        List<String> parents = new ArrayList<>();
        if (host == null) {
            return parents;
        }
        String domain = host;
        int dot;
        while ((dot = domain.indexOf('.')) >= 0 && domain.indexOf('.', dot + 1) >= 0) {
            domain = domain.substring(dot + 1);
            parents.add(domain);
        }
        return parents;
    }
}
