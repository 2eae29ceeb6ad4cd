import cn.Arguments;
import cn.Log;
import cn.Translator;
import cn.fendalix.Spreadsheet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * Converts report CSV files to one xlsx: csvToExcel logfile=x_content.log <dir>/<Base>_selections.csv <title> <dir>/<Base>.csv <title>
 * writes <dir>/<Base>.xlsx with one sheet per pair, named by its title. The first line of each file
 * is its header row. Exit code 1 on error, 2 when a sheet was cut at the row limit.
 */
public class csvToExcel
{
	public static void main(String[] args)
	{
		Arguments.handle(args);
		ArrayList<String> files = new ArrayList<>();
		for(String arg : args)
		{
			// Arguments with '=' are options read by Arguments.handle. All others alternate
			// between file and title, in order.
			if(arg.indexOf('=') < 0)
			{
				files.add(arg);
			}
		}
		// Needs at least one pair and no unpaired file.
		if(files.size() < 2 || files.size() % 2 != 0)
		{
			Log.log("csvToExcel needs pairs of csv file and sheet title, got: " + String.join(" ", args));
			Log.close();
			System.exit(1);
		}
		
		int exitCode = 0;
		Spreadsheet spreadsheet = new Spreadsheet(Translator.getInstance("en"));
		try
		{
			for(int i = 0; i < files.size(); i += 2)
			{
				Log.log("csvToExcel reading " + files.get(i) + " into sheet '" + files.get(i + 1) + "'.");
				// The whole file is read into memory before any row is written.
				ArrayList<String[]> rows = readCSV(new String(Files.readAllBytes(Paths.get(files.get(i))), StandardCharsets.UTF_8));
				spreadsheet.addSheet(files.get(i + 1));
				for(int r = 0; r < rows.size(); r++)
				{
					if(r == 0)
					{
						// The header row is not checked against the row limit.
						spreadsheet.writeHeaders(rows.get(r));
					}
					else if(!spreadsheet.writeRow(rows.get(r)))
					{
						// r counts the header, so r = 1 means only the header fit.
						Log.log("csvToExcel sheet '" + files.get(i + 1) + "' is full after " + r + " rows; the rest is left out.");
						exitCode = 2;
						break;
					}
				}
			}
		}
		catch(IOException e)
		{
			Log.log("csvToExcel FAILED reading the csv files.");
			Log.logException(e);
			Log.close();
			System.exit(1);
		}
		// The xlsx is named after the last csv file: "dir/Base.csv" gives "dir/Base.xlsx". The
		// last four characters are cut whatever they are.
		String csvFilename = files.get(files.size() - 2);
		// Saved also when a sheet was cut (exit code 2), but not after a read error.
		spreadsheet.save(csvFilename.substring(0, csvFilename.length() - ".csv".length()) + ".xlsx");
		Log.log("csvToExcel done with exit code " + exitCode);
		Log.close();
		System.exit(exitCode);
	}
	
	/**
	 * Splits the ';' format of Spreadsheet.writeCSVLine: every field ends with ';', and a field in
	 * double quotes may hold ';', line breaks and doubled quotes.
	 */
	static ArrayList<String[]> readCSV(String content)
	{
		ArrayList<String[]> rows = new ArrayList<>();
		ArrayList<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for(int i = 0; i < content.length(); i++)
		{
			char c = content.charAt(i);
			if(quoted)
			{
				// Inside quotes, a doubled quote gives one quote. A single quote ends the quoted
				// part.
				if(c == '"' && i + 1 < content.length() && content.charAt(i + 1) == '"')
				{
					field.append('"');
					i++;
				}
				else if(c == '"')
				{
					quoted = false;
				}
				else
				{
					field.append(c);
				}
			}
			else if(c == '"' && field.length() == 0)
			{
				quoted = true;
			}
			else if(c == ';')
			{
				fields.add(field.toString());
				field.setLength(0);
			}
			else if(c == '\n')
			{
				// An unterminated last field is kept, an empty one is dropped: "a;b;\n" gives [a,
				// b], not [a, b, ""].
				if(field.length() > 0)
				{
					fields.add(field.toString());
					field.setLength(0);
				}
				rows.add(fields.toArray(new String[0]));
				fields.clear();
			}
			else if(c != '\r')
			{
				field.append(c);
			}
		}
		// A last line without a line break is still a row. Empty content gives no rows.
		if(field.length() > 0 || !fields.isEmpty())
		{
			fields.add(field.toString());
			rows.add(fields.toArray(new String[0]));
		}
		return rows;
	}
}
