package app.sync;

public class ServerUrls
{
    public static String buildWebQueryUrl(String databaseCode, String webQueryKey, String rc, String inspectionId)
    {
        String baseUrl = resolveBaseUrl(databaseCode);
        // The values are inserted as given, and Java formatting writes a null argument as the text
        // null.
        String relativeAddress = String.format("webquery/webquery.ashx?Key=%s&RC=%s&InspectionGuid=%s", webQueryKey, rc, inspectionId);

        // Ensure a single slash between base and relative address.
        if (baseUrl.endsWith("/"))
            return baseUrl + relativeAddress;
        else
            return baseUrl + "/" + relativeAddress;
    }

    public static String buildServiceUrl(String databaseCode)
    {
        String baseUrl = resolveBaseUrl(databaseCode);

        // A base ending in .aspx is treated as the complete endpoint and returned unchanged, here
        // and in buildSyncUrl. Otherwise the fixed path is joined with exactly one slash.
        if (baseUrl.endsWith(".aspx"))
            return baseUrl;
        if (baseUrl.endsWith("/"))
            return baseUrl + "Api/Service.ashx";

        return baseUrl + "/Api/Service.ashx";
    }

    public static String buildSyncUrl(String databaseCode)
    {
        String baseUrl = resolveBaseUrl(databaseCode);

        if (baseUrl.endsWith(".aspx"))
            return baseUrl;
        if (baseUrl.endsWith("/"))
            return baseUrl + "sync/comms2.aspx";

        return baseUrl + "/sync/comms2.aspx";
    }

    /**
     * A null code throws at the first contains call. Codes are matched against the two lists
     * ignoring case and are lowercased in the URL, so mixed-case input gives the same result as
     * lowercase input.
     */
    private static String resolveBaseUrl(String databaseCode)
    {
        // If base url: add protocol and return
        if (databaseCode.contains("/") || databaseCode.contains("."))
        {
            return (!databaseCode.startsWith("http://") && !databaseCode.startsWith("https://"))
                ? String.format("http://%s", databaseCode)
                : databaseCode;
        }

        // some databases are subpaths of AU deployment
        if (databaseCode.equalsIgnoreCase("adtrans") ||
                databaseCode.equalsIgnoreCase("advance") ||
                databaseCode.equalsIgnoreCase("dealer")  ||
                databaseCode.equalsIgnoreCase("fleet") ||
                databaseCode.equalsIgnoreCase("mercedesbenz") ||
                databaseCode.equalsIgnoreCase("minecorp"))
        {
            return String.format("https://au.inspections.example/%s", databaseCode.toLowerCase());
        }

        // Some databases are subpaths of UK deployment
        if ( databaseCode.equalsIgnoreCase("candm") ||
                databaseCode.equalsIgnoreCase("gemini") ||
                databaseCode.equalsIgnoreCase("mdm") ||
                databaseCode.equalsIgnoreCase("newmans") ||
                databaseCode.equalsIgnoreCase("bodyshop"))
        {
            return String.format("https://uk.inspections.example/%s", databaseCode.toLowerCase());
        }

        // Default to the database code as subdomain
        return String.format("https://%s.inspections.example", databaseCode.toLowerCase());
    }
}
