/*
 * Builds a standalone HTML page for one diary entry and offers it to other apps through a share
 * chooser. shareEntry stores the context in a static field, composes the page, writes it to a
 * uniquely named file on external storage, then clears the field. The page opens with a header
 * table of weekday image and name, day number, month image and name, and year. Sections follow in
 * the order kept in preferences, each under an icon heading. Every picture is compressed to PNG
 * and inlined as a base64 data URI, so the file references no other file. Because the context is
 * static, shares must not run concurrently.
 */
package com.orange.diaadia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import com.orange.diaadia.R;
import com.orange.diaadia.constants.DDConstants;
import com.orange.diaadia.model.DDEntry;
import com.orange.diaadia.model.DDPerson;
import com.orange.diaadia.model.DDPicObject;
import com.orange.diaadia.model.DDPlace;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

/**
 * All state is static, so the class is used only through its static methods.
 */
public class DDShareUtils 
{
    /**
     * Set by shareEntry and read by addEntryAudio and addEntryVideoThumbnail. Those two may only
     * run after shareEntry has stored a context; shareEntry clears it once the page is saved.
     */
    private static Context _context;
   	/**
   	 * Static so the WebView outlives PrintAsPDF's call; each call replaces it.
   	 */
   	private static WebView myWebView;
	
	/**
	 * context must be an Activity, since SaveAsHTMLFile casts it to start the chooser. The toast
	 * is shown before the page is built and written.
	 */
	public static void shareEntry(Context context, DDEntry entry) 
	{
		_context = context;
		// We first need to save HTML into a file
        Toast.makeText(context, R.string.lbl_share, Toast.LENGTH_LONG).show();
		// Every picture is decoded and encoded here on the calling thread, so large photos make
		// this call slow.
		String htmlString = composeHTMLFromEntry(context, entry);
		// The date part of the file name is the selected date as a two-digit day, an abbreviated
		// month name in the default locale and a two-digit year.
		SaveAsHTMLFile(htmlString, getDate(entry.getDateSelected(), true), context);
		// The page is built, so the activity is no longer held.
		_context = null;
	}
 
    /**
     * With isMiliseconds false the value is taken as seconds and multiplied by 1000, e.g. 86400
     * becomes 86400000. shareEntry passes true, so milliseconds are used as they are.
     */
    private static String getDate(long dateMillis, boolean isMiliseconds) 
    {
        SimpleDateFormat formatter = new SimpleDateFormat("ddMMMyy", Locale.getDefault());
        String date = formatter.format(new Date((isMiliseconds) ? dateMillis :
            dateMillis * DateUtils.SECOND_IN_MILLIS));
        return date;
    }

    /**
     * Returns the whole page as one string, with a head, a bordered container, the date header and
     * the enabled sections.
     */
    private static String composeHTMLFromEntry(Context context, DDEntry entry) 
    {
        StringBuilder entryViews = new StringBuilder();
		// Head
		entryViews.append("<head>");
		// Declares UTF-8 so accented day and month names render correctly when the saved file is
		// opened.
		entryViews.append("<meta charset=\"UTF-8\">");
		entryViews.append("</head>");

        entryViews.append("<body>");

		entryViews.append("<div " +
				"style=\"border:rgb(171,171,171) solid medium;font-family:'Comic Sans MS', cursive; width:100%; margin:0 auto;background-color:#FFF;\">");
		
		// Day header (header is different)
		entryViews.append("<div>");

		// The header date is the entry's selected date, read in the device's default time zone.
		Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(entry.getDateSelected());

        SimpleDateFormat sdfDay = new SimpleDateFormat("EEEE", Locale.getDefault());
        // Weekday name in the default locale, upper-cased, e.g. MONDAY in English.
        String dayName = sdfDay.format(cal.getTime()).toUpperCase(Locale.getDefault());

        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

        // MONTH is zero-based and indexes the twelve labels directly: 0 picks January's string, 11
        // December's.
        int monthIndex = cal.get(Calendar.MONTH);

        //Month name
        int[] monthsLabelsResources ={R.string.january,
                R.string.february,
                R.string.march,
                R.string.april,
                R.string.may,
                R.string.june,
                R.string.july,
                R.string.august,
                R.string.september,
                R.string.october,
                R.string.november,
                R.string.december};

        String month = "" + context.getString(monthsLabelsResources[monthIndex]);

        int year = cal.get(Calendar.YEAR);

        ByteArrayOutputStream streamday = null;
        streamday = new ByteArrayOutputStream();
        //base64

        Bitmap dayImageBMP = BitmapFactory.decodeResource(context.getResources(), DDDayUtils.getDayImageResource(cal));
        // PNG is lossless, so the quality argument 0 is ignored here and in every other compress
        // call in this class.
        dayImageBMP.compress(Bitmap.CompressFormat.PNG, 0, streamday);
        byte[] dayImageByteArray = streamday.toByteArray();

        ByteArrayOutputStream streammonth = null;
        streammonth = new ByteArrayOutputStream();
        // The cast requires a BitmapDrawable. The custom-image branch of getMonthDrawable always
        // builds one, and the bundled month drawables must yield one too.
        Bitmap monthImageBMP =((BitmapDrawable)DDMonthUtils.getMonthDrawable(context, cal.get(Calendar.MONTH))).getBitmap();
        monthImageBMP.compress(Bitmap.CompressFormat.PNG, 0, streammonth);
        byte[] monthImageByteArray = streammonth.toByteArray();

        //Table
        entryViews.append("<table>");

        entryViews.append("<tr>");
        //Image day
        entryViews.append("<td>");
        entryViews.append("<p style=\"padding: 0;margin: 0;font-size: 1.2em;margin-left:10px;text-align: center;\" >");
        // The day picture is drawn at 80x19 whatever its decoded size; the month picture below
        // uses 80x35.
        entryViews.append("<img height=\"19\" width=\"80\" src=\"data:image/png;base64," + Base64.encodeToString(dayImageByteArray, Base64.NO_WRAP) + "\">");
        entryViews.append("<br>");
        entryViews.append(dayName);
        entryViews.append("</p>");
        entryViews.append("</td>");

        //Number day
        entryViews.append("<td>");
        // The day number is printed as it is, e.g. 7 rather than 07.
        entryViews.append("<p style=\"padding: 0;margin: 0;font-size: 3.5em;margin-left:10px;text-align: center;\">"+dayOfMonth+"</p>");
        entryViews.append("</td>");

        //Image month
        entryViews.append("<td>");
        entryViews.append("<p style=\"padding: 0;margin: 0;font-size: 1.2em;margin-left:10px;text-align: center;\" >");
        entryViews.append("<img height=\"35\" width=\"80\"  src=\"data:image/png;base64," + Base64.encodeToString(monthImageByteArray, Base64.NO_WRAP) + "\">");
        entryViews.append("<br>");
        entryViews.append(month);
        entryViews.append("</p>");
        entryViews.append("</td>");

        //Number year
        entryViews.append("<td>");
        entryViews.append("<p style=\"padding: 0;margin: 0;font-size: 3.5em;margin-left:10px;text-align: center;\" >"+year+"</p>");
        entryViews.append("</td>");

        //END TABLE
        entryViews.append("</tr>");
        entryViews.append("</table>");
		
		entryViews.append("</div>");


        ArrayList<Integer> entryViewsOrder =new ArrayList<Integer>();
        // The saved order sets the section order. A code that matches no branch adds nothing, and
        // a code listed twice adds its section twice.
        entryViewsOrder = PreferenceUtil.getEntryViewsOrder(context);


        for(int i = 0; i < entryViewsOrder.size(); i++) {
            // Comparing this Integer with the int constants unboxes it, so each branch below is a
            // plain numeric test.
            Integer code = entryViewsOrder.get(i);

            // A section is added only when its field is enabled in preferences and it has content.
            // Photos (ENTRY_PHOTO) have neither check, so they always get a heading, even with no
            // images.
            if(code == DDConstants.ENTRY_DESCRIPTION && PreferenceUtil.getFieldTextActive(context) && entry.getTitle().length() > 0) {
                entryViews.append("<div>");
                // Every section starts with its icon heading, then its content, inside its own
                // div.
                addIconAndTitleHTML(context,entryViews, R.drawable.ic_entry_description, R.string.lbl_entry_description);
                // Entry Content
                addEntryTitle(entry, entryViews);
                entryViews.append("</div>");

            } else if(code == DDConstants.ENTRY_AUDIO && PreferenceUtil.getFieldAudioActive( context) && entry.getAudio() != null
                    && entry.getAudio().getPath() != null
                    && entry.getAudio().getPath().length() != 0){
                entryViews.append("<div>");
                addIconAndTitleHTML(context,entryViews, R.drawable.ic_entry_audio, R.string.lbl_entry_audio);
                // Only a notice is written for audio; the path checks above merely decide whether
                // the section appears.
                addEntryAudio(entryViews);
                entryViews.append("</div>");

            } else if(code == DDConstants.ENTRY_VIDEO && PreferenceUtil.getFieldVideoActive( context) && entry.getVideo() != null
                    && entry.getVideo().getPath() != null
                    && entry.getVideo().getPath().length() != 0){
                entryViews.append("<div>");
                addIconAndTitleHTML(context,entryViews, R.drawable.ic_entry_video, R.string.lbl_entry_videos);
                // getVideo is non-null here because the condition above checked both it and its
                // path.
                addEntryVideoThumbnail(entry, entryViews);
                entryViews.append("</div>");

            } else if (code == DDConstants.ENTRY_PHOTO){
                entryViews.append("<div>");
                addIconAndTitleHTML(context,entryViews, R.drawable.ic_entry_camera, R.string.lbl_entry_photos);
                // An empty image list leaves an empty paragraph under the heading.
                addEntryImages(entry.getImages(), entryViews);
                entryViews.append("</div>");

            } else if(code == DDConstants.ENTRY_TIME && PreferenceUtil.getFieldMomentActive( context)){
                entryViews.append("<div>");
                addIconAndTitleHTML(context,entryViews, R.drawable.ic_entry_day, R.string.lbl_entry_time);
                // Needs only the preference, since every entry carries a time mark, morning by
                // default.
                addEntryTimeMark(context, entry, entryViews);
                entryViews.append("</div>");

            } else if (code == DDConstants.ENTRY_PEOPLE && entry.getPeople() != null && entry.getPeople().size() != 0 && PreferenceUtil.getPeopleActive( context)){
                // Actividades con la familia
                entryViews.append("<div>");
                addIconAndTitleHTML(context,entryViews, R.drawable.ic_entry_people, R.string.lbl_entry_people);
                // People and places render like photos: each picture and its name go through
                // addImageHTML.
                addEntryPeople(entry.getPeople(), entryViews);
                entryViews.append("</div>");

            } else if (code == DDConstants.ENTRY_PLACES && entry.getPlaces() != null && entry.getPlaces().size() != 0 && PreferenceUtil.getPlacesActive( context)){
                entryViews.append("<div>");
                addIconAndTitleHTML(context,entryViews, R.drawable.ic_entry_places, R.string.lbl_entry_places);
                addEntryPlaces(entry.getPlaces(), entryViews);
                entryViews.append("</div>");

            }

        }

		// Closes the bordered container opened before the header.
		entryViews.append("</div>");
        entryViews.append("</body>");

        //FINISH BODY
		return (entryViews.toString());
	}
 
    /**
     * Picks the icon and label from the entry's mark, e.g. TIME_NIGHT gives the night icon and
     * lbl_entry_night. The label serves as both alt text and visible text.
     */
    private static void addEntryTimeMark(Context  context, DDEntry entry, StringBuilder entryViews) 
    {
		//					ENTRY TIMEMARK (TIME OF THE DAY)
        entryViews.append("<p style=\"margin-left:10px;font-size: 1.2em;\">");

        Bitmap iconTimeMark;
        ByteArrayOutputStream streamTimeMark = null;
        streamTimeMark = new ByteArrayOutputStream();
        byte[] byteArrayTimeMark;
        String timeMark;

     	switch(entry.getTimeMark()) 
	     {
	     	case DDConstants.TIME_AFTERNOON:
                            //Tarde
                    iconTimeMark =((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_time_afternoon)).getBitmap();
                    iconTimeMark.compress(Bitmap.CompressFormat.PNG, 0, streamTimeMark);
                    byteArrayTimeMark = streamTimeMark.toByteArray();
            // The afternoon mark uses the evening label.
            timeMark = context.getResources().getString(R.string.lbl_entry_evening);
            break;
	    	case DDConstants.TIME_NIGHT:
                            //Noche
                    iconTimeMark = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_time_night)).getBitmap();
                    iconTimeMark.compress(Bitmap.CompressFormat.PNG, 0, streamTimeMark);
                    byteArrayTimeMark = streamTimeMark.toByteArray();
                    timeMark = context.getResources().getString(R.string.lbl_entry_night);
            break;
	    	// default shares the TIME_MORNING branch, so unknown marks render as morning.
	    	default:
	    	case DDConstants.TIME_MORNING:
                            //Mañana
                    iconTimeMark = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_time_morning)).getBitmap();
                    iconTimeMark.compress(Bitmap.CompressFormat.PNG, 0, streamTimeMark);
                    byteArrayTimeMark = streamTimeMark.toByteArray();
                    timeMark = context.getResources().getString(R.string.lbl_entry_morning);
             	break;
	     }

        // A 50x50 inline icon followed by the label in the same paragraph.
        entryViews.append("<img style=\" margin-right:10px;margin-left:10px;\" align=\"center\" height=\"50\" width=\"50\" src=\"data:image/png;base64," + Base64.encodeToString(byteArrayTimeMark, Base64.NO_WRAP) + "\" alt=\"" + timeMark + "\"/>");
        entryViews.append(timeMark);

        entryViews.append("</p>");
    	// END TIMEMARK
    }
	
	/**
	 * Same rendering as addEntryPlaces and addEntryImages: one picture per person, with the name
	 * as alt text.
	 */
	private static void addEntryPeople(ArrayList<DDPerson> imagesArray, StringBuilder entryViews) 
	{
    	entryViews.append("<p>");
		for (int j = 0; j < imagesArray.size(); j++) {
	        DDPicObject img = imagesArray.get(j);
	        String path = img.getFile();
	        String photoTitle = img.getName();
			addImageHTML(entryViews, path, photoTitle);
	    }
        entryViews.append("</p>");
	}

    private static void addEntryPlaces(ArrayList<DDPlace> imagesArray, StringBuilder entryViews)
    {
        entryViews.append("<p>");
        for (int j = 0; j < imagesArray.size(); j++) {
            DDPicObject img = imagesArray.get(j);
            String path = img.getFile();
            String photoTitle = img.getName();
            addImageHTML(entryViews, path, photoTitle);
        }
        entryViews.append("</p>");
    }
 
    private static void addEntryImages(ArrayList<DDPicObject> imagesArray, StringBuilder entryViews) 
    {
    	entryViews.append("<p>");
        for (int j = 0; j < imagesArray.size(); j++) {
            DDPicObject img = imagesArray.get(j);
            String path = img.getFile();
            String photoTitle = img.getName();
            addImageHTML(entryViews, path, photoTitle);
        }
        entryViews.append("</p>");
    } 
    
    /**
     * Decodes in two passes like the month image: bounds first, then at a sample size aimed at
     * SIZE_IMAGE_SHARED in both dimensions. That constant must hold a decimal integer string, or
     * parseInt throws NumberFormatException.
     */
    private static void addImageHTML(StringBuilder htmlBuilder, String pathImage, String titleImage) 
    {
 		ByteArrayOutputStream streamPhoto = null;
 		streamPhoto = new ByteArrayOutputStream();
 
 		final int REQUESTED_DIM_INTERNAL_IMG_WIDTH = Integer.parseInt(DDConstants.SIZE_IMAGE_SHARED);
 		final int REQUESTED_DIM_INTERNAL_IMG_HEIGHT = Integer.parseInt(DDConstants.SIZE_IMAGE_SHARED);
 
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	// Bounds only; no pixels are allocated.
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(pathImage,options);

        int inSampleSizeInternal = DDBitmapUtils.calculateInSampleSize(options, REQUESTED_DIM_INTERNAL_IMG_WIDTH, REQUESTED_DIM_INTERNAL_IMG_HEIGHT);
 
    	BitmapFactory.Options optionsInternal = new BitmapFactory.Options ();
    	optionsInternal.inSampleSize = inSampleSizeInternal;
    	optionsInternal.inPurgeable = true;
    	optionsInternal.inDither = false;
    	// The full decode at the reduced sample size. A path that cannot be decoded gives null, and
    	// that picture is left out of the page.
    	Bitmap photo = BitmapFactory.decodeFile(pathImage, optionsInternal);
    	if (photo == null) {
    		return;
    	}
    	photo.compress(Bitmap.CompressFormat.PNG, 0, streamPhoto);
    	byte[] photoByteArray = streamPhoto.toByteArray();
    	
    	// Unlike the icons, no width or height is set, so the picture shows at its decoded size.
    	htmlBuilder.append("<img style=\"margin-right:15px;margin-left:15px;\" src=\"data:image/png;base64," + Base64.encodeToString(photoByteArray, Base64.NO_WRAP));
    	// A null or empty title gives no alt attribute. Otherwise the title is HTML-escaped so
    	// quotes or angle brackets in a name stay as text.
    	if(TextUtils.isEmpty(titleImage)) {
    		htmlBuilder.append("\" />");
    	} else {
        	htmlBuilder.append("\" alt=\"" + TextUtils.htmlEncode(titleImage) + "\"/>");
    	}
    }

	private static void addEntryAudio(StringBuilder entryViews) 
	{
		// Audio can't be embedded in most mail clients, so only a notice is added
		entryViews.append("<p>");
		// getText may return a styled string; appending it to the StringBuilder keeps only its
		// characters.
		entryViews.append(_context.getResources().getText(R.string.notAvailableByMail));
        entryViews.append("</p>");
	}

	private static void addEntryVideoThumbnail(DDEntry entry, StringBuilder entryViews) 
	{
		entryViews.append("<p>");
		// MINI_KIND asks the platform for a small thumbnail taken from a frame of the video at the
		// stored path.
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(entry.getVideo().getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
		// A video that cannot be read has no thumbnail; only the notice is added then.
		if (bitmap != null) {
	    	ByteArrayOutputStream streamVideoThumbnail = null;
	    	streamVideoThumbnail = new ByteArrayOutputStream();
	    	bitmap.compress(Bitmap.CompressFormat.PNG, 0, streamVideoThumbnail);
	    	byte[] videoThumbnailByteArray = streamVideoThumbnail.toByteArray();
			// Drawn at a fixed 100x100 whatever the thumbnail's real size, and followed by the
			// notice.
			entryViews.append("<img style=\"margin-left:10px;\" height=\"100\" width=\"100\" src=\"data:image/png;base64," + Base64.encodeToString(videoThumbnailByteArray, Base64.NO_WRAP) + "\" />");
		}
		entryViews.append(_context.getResources().getText(R.string.notAvailableByMail));
		entryViews.append("</p>");
	}

	private static void addEntryTitle(DDEntry entry, StringBuilder entryViews)
	{
		entryViews.append("<p style=\"margin-left:10px;font-size: 1.2em;\">");
		// Escaping keeps characters like < and & in the title as text rather than markup.
		entryViews.append(TextUtils.htmlEncode(entry.getTitle()));
		entryViews.append("</p>");
	}
    
    /**
     * Emits an h1 holding the icon floated left and the title text. theIcon must be a bitmap
     * resource, since its drawable is cast to BitmapDrawable.
     */
    private static void addIconAndTitleHTML(Context context, StringBuilder entryviews, int theIcon, int theTitle)
    {
        ByteArrayOutputStream stream = null;

        stream = new ByteArrayOutputStream();

        Bitmap icon =((BitmapDrawable)context.getResources().getDrawable(theIcon)).getBitmap();
        icon.compress(Bitmap.CompressFormat.PNG,0 , stream);
        byte[] iconByteArray = stream.toByteArray();

        String iconTitle = context.getResources().getString(theTitle);
    	entryviews.append("<h1 style=\"background-color:rgb(239,238,234); line-height:50px; margin:0; padding:0; font-size:2em;color:rgb(24,143,184);\">");
        entryviews.append("<img style=\"float:left; margin-left:10px;margin-right:10px;\" height=\"50\" width=\"50\" src=\"data:image/png;base64," + Base64.encodeToString(iconByteArray, Base64.NO_WRAP) + "\" alt=\"" + iconTitle + "\"/>");
        entryviews.append(iconTitle);
        entryviews.append("</h1>");
    }

    private static void SaveAsHTMLFile(String htmlString, String mDate, Context context)
    {
        if (Environment.getExternalStorageState() != null)
        {
            // Pages go in a DiaADia folder at the root of external storage, created on first use.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DiaADia";

            File newFile = new File(path);
            if (!newFile.exists())
            {
                newFile.mkdir();
            }

            // Gives diaAdia_, then the date part, an underscore, a random UUID and .html. The UUID
            // keeps repeated shares of the same day from overwriting each other.
            String fileName = path + File.separator + "diaAdia_"+ mDate+"_"+
                    UUID.randomUUID() +".html";
            File outputFile = new File(fileName);

            try {
                // FileWriter uses the platform default charset, UTF-8 on Android, which matches
                // the page's meta tag.
                BufferedWriter out = new BufferedWriter(new FileWriter(outputFile));
                try {
                    out.write(htmlString);
                } finally {
                    // Closing in finally flushes the buffered text and releases the file even when
                    // write throws.
                    out.close();
                }

                // The chooser starts only after the file is written and closed, so the receiving
                // app gets a complete page.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/html");
                // The page travels as a file URI to its absolute path.
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
                ((Activity) context).startActivityForResult(Intent.createChooser(sendIntent, ((Activity) context).getResources().getText(R.string.msg_entry_share)), 110);

            }
            catch (IOException ioe){
                // No chooser is shown when the page cannot be written; the user is told so.
                ioe.printStackTrace();
                Toast.makeText(context, R.string.msg_share_error, Toast.LENGTH_LONG).show();
            }
        }
    }

	//Print HTML
	private static void PrintAsPDF(String htmlString, Context context)
	{
		// Loads the page string with no base URL; the data-URI images need none to resolve.
		myWebView = new WebView(context);
		myWebView.getSettings().setDefaultTextEncodingName("utf-8");
		myWebView.loadDataWithBaseURL(null, htmlString, "text/html; charset=utf-8", "utf-8", null);

		// Keep a reference to WebView object until you pass the PrintDocumentAdapter 
		// to the PrintManager
		createWebPrintJob(myWebView, context);
				
	}

	private static void createWebPrintJob(WebView webView, Context context) 
	{
		// The context is cast to Activity before asking for the print service.
		PrintManager printManager = (PrintManager) ((Activity)  context).getSystemService(Context.PRINT_SERVICE);
	} 
}
