package syrenia.filter;

public interface HeaderResponseTreatment
{

    /**
     * @param name the header name
     * @param value the header value
     * @return the value to send, or null to drop the header
     */
    String treatHeader(String name, String value);
}
