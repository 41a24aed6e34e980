/*
 * Classifies a user-agent string as mobile when it contains any of six fixed tokens; a null agent
 * is never mobile.
 */
package welroren.secsignersigg;

import java.util.Optional;
import java.util.stream.Stream;

public class UserAgentMatcher {
    
    private String userAgent;
    
    public UserAgentMatcher(String userAgent) 
    {
        this.userAgent = userAgent;
    }
    
    public boolean isMobileAgent() 
    {
        if (null != userAgent) 
        {
            // Matching is a case-sensitive substring test, so "Mozilla (iPhone)" matches "iPhone"
            // but "iphone" matches no token.
            Optional<String> matchedAgent = Stream.of(
                    "iPad",
                    "iPhone",
                    "iPod",
                    "Android",
                    "BlackBerry",
                    "MobileSafari"
                ).filter(userAgent::contains)
                .findFirst(); 
            
            if(matchedAgent.isPresent()) 
                return true; 
        }
        return false;
    }


}
