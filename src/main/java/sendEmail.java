/*
 * Sends every row of queue_email, newest first, and deletes a row only after its mail was sent, so
 * failed mails stay queued for a later run. At the end it logs how many rows were read and how
 * many were sent.
 */
import cn.Arguments;
import cn.DB;
import cn.Email;
import cn.Log;

import java.sql.ResultSet;

public class sendEmail
{
	public static void main(String[] args)
	{
		Arguments.handle(args);
		Log.log("Ready to send emails in queue.");
		ResultSet rs = DB.getData("SELECT * FROM queue_email ORDER BY timestamp DESC;");
		int all = 0;
		int sentCount = 0;
		try
		{
			while(rs.next())
			{
				all++;
				String from = rs.getString("from");
				String to = rs.getString("to");
				String cc = rs.getString("cc");
				String bcc = rs.getString("bcc");
				String subject = rs.getString("subject");
				String message = rs.getString("message");
				String timestamp = rs.getString("timestamp");
				
				Log.log("Creating email to: '"+ to +"', from:'"+ from +"'\ncc:'"+ cc +"' bcc:'"+ bcc +"'\nsubject:'"+ subject +"'\nmessage:'"+ message +"'\ntime:'"+ timestamp);
				Email email = new Email(from, to, cc, bcc, subject, message);
				if(email.send())
				{
					int id = rs.getInt("id");
					DB.update("DELETE FROM queue_email WHERE id = "+ id +";");
					sentCount++;
				}
				else
				{	
					Log.log("Failed to send email\nfrom: '"+ from +"'\nto:   '"+ to +"'\ncc:   '"+ cc +"'\nbcc:  '"+ bcc +"'\nsubj: '"+ subject +"'\nmess: '"+ message +"'\ntime: "+ timestamp);
				}
			}
		}
		catch(Exception e)
		{
			// Any exception ends the loop, and rows not yet reached stay in the queue.
			Log.log("Looping DB results failed!");
			Log.logException(e);
		}
		
		// The summary is logged only when at least one mail was sent, for example "3 of 5" when
		// two sends failed.
		if(sentCount > 0)
		{
			Log.log(sentCount+" of "+ all +" emails in queue were sent successfullly.");
		}
		Log.log("Done sending emails in queue.");
		
		DB.close();
		Log.close();
	}

}
