package app.export;

import android.content.Context;
import android.graphics.Bitmap;

import c.d.a.c0;
import c.d.a.h_2;
import c.d.a.j_2;
import c.d.a.k;
import c.d.a.l0.p2;
import c.d.a.l0.r2;
import c.d.a.l0.y2.c_2;
import c.d.a.l0.y2.e_2;
import c.d.a.n;
import c.d.a.r;
import c.d.a.s;
import c.d.a.t;

import com.lowagie.text.DocumentException;

import hk.com.obmero.weather.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
        h_2 document = new h_2();

        // step 2: creation of the writer
        FileOutputStream fos = new FileOutputStream(exportFile);
        p2.z(document,fos);

        // step 3: we open the document
        document.c();

        // step 4: we add the title, the date range and the graph to the document
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The graph is re-encoded as lossless PNG, quality 100, before any decoder is chosen.
        graphBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] byteArray=baos.toByteArray();

        // load the image, picking the decoder from the leading magic bytes
        n graphImage;
        InputStream is = null;
        try
        {
            is = new ByteArrayInputStream(byteArray);
            // Only these leading bytes decide the decoder. A read past the end returns -1, which
            // matches no branch.
            int byte1 = is.read();
            int byte2 = is.read();
            int byte3 = is.read();
            int byte4 = is.read();
            is.close();
            is = null;

            if (byte1 == 'G' && byte2 == 'I' && byte3 == 'F')
            {
                graphImage = ((c_2.a_2) new c_2(byteArray).x.get(0)).a;
            }
            else if (byte1 == 0xFF && byte2 == 0xD8)
            {
                graphImage = new t(byteArray);
            }
            else if (byte1 == 0x00 && byte2 == 0x00 && byte3 == 0x00 && byte4 == 0x0C)
            {
                graphImage = new s(byteArray);
            }
            else if (byte1 == 0xFF && byte2 == 0x4F && byte3 == 0xFF && byte4 == 0x51)
            {
                graphImage = new s(byteArray);
            }
            else if (byte1 == e_2.H[0] && byte2 == e_2.H[1] && byte3 == e_2.H[2] && byte4 == e_2.H[3])
            {
                graphImage = e_2.d(byteArray);
            }
            else if (byte1 == 0xD7 && byte2 == 0xCD)
            {
                graphImage = new r(byteArray);
            }
            else if (byte1 == 'B' && byte2 == 'M')
            {
                graphImage = c.d.a.l0.y2.a_2.e(new ByteArrayInputStream(byteArray), false, 0);
                graphImage.S = byteArray;
            }
            else if ((byte1 == 'M' && byte2 == 'M' && byte3 == 0 && byte4 == 42)
                    || (byte1 == 'I' && byte2 == 'I' && byte3 == 42 && byte4 == 0))
            {
                r2 source = null;
                try
                {
                    source = new r2(byteArray);
                    graphImage = a.a.a.a.a_2.s(source, 1);
                    if (graphImage.S == null)
                        graphImage.S = byteArray;
                }
                finally
                {
                    if (source != null)
                        source.b();
                }
            }
            else if (byte1 == 0x97 && byte2 == 'J' && byte3 == 'B' && byte4 == '2')
            {
                is = new ByteArrayInputStream(byteArray);
                // These branches read further header bytes beyond the first four before decoding.
                is.skip(4L);
                int byte5 = is.read();
                int byte6 = is.read();
                int byte7 = is.read();
                int byte8 = is.read();
                if (byte5 == 13 && byte6 == 10 && byte7 == 26 && byte8 == 10)
                {
                    // skip the page count when the header flags announce one
                    if ((is.read() & 2) == 2)
                    {
                        is.read();
                        is.read();
                        is.read();
                        is.read();
                    }
                    is.close();

                    r2 source = null;
                    try
                    {
                        source = new r2(byteArray);
                        graphImage = a.a.a.a.a_2.q(source, 1);
                        if (graphImage.S == null)
                            graphImage.S = byteArray;
                    }
                    finally
                    {
                        if (source != null)
                            source.b();
                    }
                }
                else
                {
                    throw new IOException("The byte array is not a recognized imageformat.");
                }
            }
            else
            {
                // Any unmatched header throws here, before the title or dates are added to the
                // document. So graphImage is always assigned below this block.
                throw new IOException("The byte array is not a recognized imageformat.");
            }
        }
        finally
        {
            if (is != null)
                is.close();
        }

        graphImage.x = 1;
        // The image is bounded by document.d.v() and 70% of document.d.p(). For example, a p() of
        // 800 gives a bound of 560.
        graphImage.L(document.d.v(), document.d.p() * 0.7f);

        // format the date range
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
        String fromString = df.format(fromDate);
        String toString = df.format(toDate);

        c0 fromLabel = new c0("\nFrom : " + fromString + "\n");
        c0 toLabel = new c0("To : " + toString);
        // Four blank lines separate the date range from the graph.
        c0 space = new c0(Float.NaN, "\n\n\n\n", new j_2());

        // The title is set at 48 points.
        j_2 docTitle = k.a("Times-Roman", k.b, k.c_4, 48f, -1, null);
        c0 titleLabel = new c0(Float.NaN, "THERMSmart", docTitle);

        // The order of these calls is the order the items appear on the page: title, from, to,
        // spacing, then graph.
        document.a(titleLabel);
        document.a(fromLabel);
        document.a(toLabel);
        document.a(space);
        document.a(graphImage);

        // step 5: we close the document
        document.close();
    }
}
