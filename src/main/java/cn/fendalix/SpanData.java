package cn.fendalix;

/**
 * A header cell of Spreadsheet.writeRowSpan that is merged across rowSpan columns.
 */
public class SpanData
{
    public final String text;
    public final int rowSpan;
    
    public SpanData(String text, int rowSpan)
    {
        this.text = text;
        this.rowSpan = rowSpan;
    }
}
