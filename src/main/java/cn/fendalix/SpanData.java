package cn.fendalix;

/**
 * A header cell of Spreadsheet.writeRowSpan that is merged across columnSpan columns.
 */
public class SpanData
{
    public final String text;
    public final int columnSpan;
    
    /**
     * columnSpan is stored as given, without checks.
     */
    public SpanData(String text, int columnSpan)
    {
        this.text = text;
        this.columnSpan = columnSpan;
    }
}
