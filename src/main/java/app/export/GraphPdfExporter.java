package app.export;

import android.content.Context;
import android.graphics.Bitmap;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import hk.com.obmero.weather.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GraphPdfExporter
{
    public Context context;

    public GraphPdfExporter(Context context)
    {
        this.context = context;
    }

    public static String getGraphReportFilePath(Context context)
    {
        File fileDir = context.getExternalFilesDir(null);
        if (fileDir == null)
        {
            // if external file dir is not available, use internal
            fileDir = context.getFilesDir();
        }

        String fileName = context.getString(R.string.export_graph_report_file_name);
        return fileDir.getAbsolutePath() + "/" + fileName;
    }

    public void exportGraph(Bitmap graphBitmap, Date fromDate, Date toDate)
        throws DocumentException, IOException
    {
        String exportFile = getGraphReportFilePath(context);

        // step 1: creation of a document-object
        Document document = new Document();

        // step 2: creation of the writer
        FileOutputStream fos = new FileOutputStream(exportFile);
        PdfWriter.getInstance(document,fos);

        // step 3: we open the document
        document.open();

        // step 4: we add the title, the date range and the graph to the document
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The graph is re-encoded as lossless PNG, quality 100, before any decoder is chosen.
        graphBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArray=baos.toByteArray();

        // load the image; the library picks the decoder from the leading magic bytes
        Image graphImage = Image.getInstance(byteArray);

        graphImage.setAlignment(Image.MIDDLE);
        // The image is bounded by the page width and 70% of the page height. For example, a height of
        // 800 gives a bound of 560.
        graphImage.scaleToFit(document.getPageSize().getWidth(), document.getPageSize().getHeight() * 0.7f);

        // format the date range
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        String fromString = df.format(fromDate);
        String toString = df.format(toDate);

        Paragraph fromLabel = new Paragraph("\nFrom : " + fromString + "\n");
        Paragraph toLabel = new Paragraph("To : " + toString);
        // Four blank lines separate the date range from the graph.
        Paragraph space = new Paragraph(Float.NaN, "\n\n\n\n", new Font());

        // The title is set at 48 points.
        Font docTitle = FontFactory.getFont("Times-Roman", FontFactory.defaultEncoding, FontFactory.defaultEmbedding, 48f, -1, null);
        Paragraph titleLabel = new Paragraph(Float.NaN, "THERMSmart", docTitle);

        // The order of these calls is the order the items appear on the page: title, from, to,
        // spacing, then graph.
        document.add(titleLabel);
        document.add(fromLabel);
        document.add(toLabel);
        document.add(space);
        document.add(graphImage);

        // step 5: we close the document
        document.close();
    }
}
