package co.prilanex.android.client;

/**
 * Subclass this to handle menu taps. The default ignores them.
 */
public class MenuEventsListener
{
    // Tapped menu link
    public void followLink(String link)
    {
        
    }
}
