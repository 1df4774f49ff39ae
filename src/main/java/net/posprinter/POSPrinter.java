package net.posprinter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.posprinter.connection.SyncConnection;
import net.posprinter.utils.BitmapBinarizer;
import net.posprinter.utils.BitmapUtil;
import net.posprinter.utils.EscCommand;
import net.posprinter.utils.PrintDataLogger;
import net.posprinter.esc.PosUdpNet;
import net.posprinter.model.AlgorithmType;
import net.posprinter.model.PTable;
import net.posprinter.model.PrinterInfo;
import net.posprinter.posprinterface.IDataCallback;
import net.posprinter.posprinterface.IInfoCallback;
import net.posprinter.posprinterface.IStatusCallback;
import net.posprinter.posprinterface.UdpCallback;

public class POSPrinter extends BasePrinter {

    public static PosUdpNet posUdpNet =new PosUdpNet();

    public POSPrinter(IDeviceConnection idc) {
        super(idc);

    }


    /**Opens the cash box with the default on/off times.
     * @param port which port to open cash box
     * */
    public POSPrinter openCashBox(final int port) {

        openCashBox(port,30,255);

        return this;


    }
    /**Opens the cash box.
     * @param port which port to open cash box
     * */
    public POSPrinter openCashBox(final int port,int onTime,int offTime) {

        sendData(EscCommand.openCashBox(port,onTime,offTime));

        return this;


    }



    public POSPrinter setPageModel(boolean en){
        if(en) {
            sendData(EscCommand.pageMode());
        }
        else {
            sendData(EscCommand.standardMode());
        }
        return this;
    }
    public POSPrinter setPrintArea(final int x,final int y,final int width,final int height){
        int xL,xH,yL,yH,dxL,dxH,dyL,dyH=0;
        xL=x%256;
        xH=x/256;
        if(xH>255)xH=255;
        yL=y%256;
        yH=y/256;
        if(yH>255)yH=255;
        dxL=width%256;
        dxH=width/256;
        if(dxH>255)dxH=255;
        dyL=height%256;
        dyH=height/256;
        if(dyH>255)dyH=255;
        sendData(EscCommand.printArea(xL,xH,yL,yH,dxL,dxH,dyL,dyH));
        return this;
    }
    public POSPrinter setPrintArea(final int width,final int height){
        setPrintArea(0,0,width,height);
        return this;
    }

    public POSPrinter setPrintDirection(final int dpt){
        sendData(EscCommand.printDirection(dpt));
        return this;

    }
    public POSPrinter setAbsoluteHorizontal(final int dots){
        int l,h=0;
        l=dots%256;
        h=dots/256;
        if(h>255)h=255;
        sendData(EscCommand.absoluteHorizontal(l,h));
        return this;
    }


    public POSPrinter setAbsoluteVertical(final int dots){
        int l,h=0;
        l=dots%256;
        h=dots/256;
        if(h>255)h=255;
        sendData(EscCommand.absoluteVertical(l,h));
        return this;
    }
    public POSPrinter setRelativeHorizontal(final int dots){
        int l,h=0;
        l=dots%256;
        h=dots/256;
        if(h>255)h=255;
        sendData(EscCommand.relativeHorizontal(l,h));
        return this;
    }


    public POSPrinter setRelativeVertical(final int dots){
        int l,h=0;
        l=dots%256;
        h=dots/256;
        if(h>255)h=255;
        sendData(EscCommand.relativeVertical(l,h));
        return this;
    }


    public POSPrinter downloadNVImage(List<Bitmap> bmps,int kc){

        return downloadNVImage(bmps,kc, AlgorithmType.None);
    }


    public POSPrinter downloadNVImage(List<Bitmap> bmps,int kc, AlgorithmType algorithmType){

        sendData(EscCommand.downloadNVImage(bmps,kc,algorithmType));
        return this;
    }


    public POSPrinter printNVImage(int kc,int mode){

        sendData(EscCommand.printNVImage(kc,mode));
        return this;
    }

    public POSPrinter downloadNVImage(String bmpPath,int kc){

        return downloadNVImage(bmpPath,kc, AlgorithmType.None);
    }


    /**
     * @param bmpPath comma-separated image file paths
     * */
    public POSPrinter downloadNVImage(String bmpPath,int kc,AlgorithmType algorithmType){

        String []files=bmpPath.split(",");
        List<Bitmap>bmps=new ArrayList<>();
        for (int i = 0; i <files.length ; i++) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(files[i],options);
            int ww=options.outWidth;
            int hh=options.outHeight;
            int nh = (hh * (kc* 2)) / ww; //计算出目标图片的实际高度
            options.inJustDecodeBounds = false;
            options.inSampleSize=calculateInSampleSize(options,kc* 2,nh);
            bmps.add(BitmapFactory.decodeFile(files[i],options));
        }
        downloadNVImage(bmps,kc,algorithmType);

        return this;
    }


    /**Queries the cash box state.
     * Reports 1 or 0 from the reply, -1 for an unexpected reply.
     * */
    public void cashBoxCheck(IStatusCallback sc) {

        printerCheck(1,5000, data -> {
            parseCashBoxStatus(sc,data);
        });


    }


    /**Sends the data, then reads a reply.
     * Reports 1 if the printer answered, else 0.
     * */
    public void sendData(byte[] data,IStatusCallback sc) {
        POSConnect.backgroundThreadExecutor.execute(() -> sendDataWithStatus(data,sc));
    }

    public POSPrinter selectBitmapModel(int model, int nl, Bitmap bm) {
        List<Bitmap> cutBms;
        int wBit = 8;
        if (model == 32||model==33)wBit=24;

        cutBms = BitmapUtil.splitByHeight(wBit, BitmapUtil.scaleToWidth(bm, nl));

        byte[] printImageInstruction1 = new byte[5];
        printImageInstruction1[0] = 0x1b;
        printImageInstruction1[1] = 0x2a;
        printImageInstruction1[2] = (byte) (model);
        printImageInstruction1[3] = (byte) (nl % 256);
        printImageInstruction1[4] = (byte) (nl / 256);

        List<byte[]> buffs = new ArrayList<>();
        buffs.add(new byte[]{});
        for (Bitmap b : cutBms) {
            buffs.add(printImageInstruction1);
            if (model == 32 || model == 33) {
                buffs.add(BitmapBinarizer.columns24(b, nl));
            } else {
                buffs.add(BitmapBinarizer.columns8(b, nl));
            }

            buffs.add(new byte[]{});
        }

        buffs.add(new byte[]{});

        sendData(buffs);
        return this;
    }


    @Deprecated
    public POSPrinter selectBitmapModel(int model, byte[] brightness) {
        int size = brightness.length;
        // modes 32 and 33 use three bytes per column
        if (model == 32||model==33)size=size/3;

        int m = size % 256;
        int n = size / 256;
        sendData(EscCommand.selectBitImageMode(model, m, n, brightness));
        return this;
    }

    public POSPrinter setTurnUpsideDownMode(boolean open){
        if (open)sendData(EscCommand.upsideDown(1));
        else sendData(EscCommand.upsideDown(0));
        return this;
    }

    public POSPrinter setTwoColorMode(boolean red) {

        sendData(new byte[]{});
        return this;
    }

    public POSPrinter printTable(PTable p) {
        try {
            p.print(connection,charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return this;
    }








    public POSPrinter clearNVImage() {
        sendData(new byte[]{});
        return this;
    }


    /** print qr code centered
     * @param content content
     * */
    public POSPrinter printQRCode(String content) {
        return printQRCode(content,1);
    }


    /** print qr code with module size 8
     * @param con content
     * @param mod align mode
     * */
    public POSPrinter printQRCode(String con, int mod) {
        return printQRCode(con , 8 , mod);
    }

    /** print qr code with error correct lv 48
     * @param um module size
     * @param con content to print
     * @param mod align mode
     * */
    public POSPrinter printQRCode(String con , int um , int mod){
        return printQRCode(con , um , 48 ,mod);
    }

    /** print qr code
     * @param um module size
     * @param con content
     * @param lv error correct lv
     * @param mod align mode
     *
     * */
    public POSPrinter printQRCode(String con, int um , int lv , int mod) {

        List<byte[]> list = new ArrayList<>();
        //alignment
        list.add(EscCommand.alignment(mod));
        //create order
        list.add(EscCommand.qrCode(um , lv , con ,charset));
        // left
        list.add(EscCommand.alignment(0));
        sendData(list);
        return this;
    }

    /**print barcode
     * Default height=162
     * */
    public POSPrinter printBarCode(String con, int type ) {

        return printBarCode(con , type, 162);
    }
    /**print barcode
     * Default width=3
     * Default alignment=1
     * Default HRIsize=2
     *
     * */
    public POSPrinter printBarCode(String con, int type , int height ) {

        return printBarCode(con, type ,3 , height ,1);
    }

    /**print barcode
     * Default HRIsize=2
     * */
    public POSPrinter printBarCode(String con, int type, int wd , int h , int pos) {
        return printBarCode(con, type ,wd ,h ,pos ,2);
    }


    public POSPrinter printBarCode(String con, int type, int wd , int h , int pos , int size) {
        List<byte[]> list = new ArrayList<>();

        // alignment
        list.add(EscCommand.alignment(pos));
        // HRI size
        list.add(EscCommand.hriSize(size));
        // width  (dots)
        list.add(EscCommand.barcodeWidth(wd));
        // height ( dots )
        list.add(EscCommand.barcodeHeight(h));
        // type encodemode
        list.add(EscCommand.barcode(type , con.length() , con , charset));
        // back to left
        list.add(EscCommand.alignment(0));
        sendData(list);
        return this;

    }

    /**print PDF417 with default settings
     * */
    public POSPrinter printPDF417(String con) {
        return printPDF417(con,3,3,0,0,48,0,0);
    }

    /**print PDF417
     * Values out of range are clamped.
     * */
    public POSPrinter printPDF417(String con,int col,int row,int ec,int wd,int end,int r,int alg) {
        if(col<2)col=2;
        if(col>8)col=8;
        if(row<2)row=2;
        if(row>8)row=8;
        if(ec<3)ec=0;
        if(ec>30)ec=30;
        if(wd<3&&wd!=0)wd=3;
        if(wd>90)wd=90;
        if(end<48)end=48;
        if(end>49)end=49;
        if(r<0)r=0;
        if(48==end){
            if(r>8)r=8;
            r+=48;
        }
        else {
            if(r>40)r=40;
        }
        byte colb=(byte)col;
        byte t1l,t1h;
        byte c1=0x1d;
        byte c2=0x28;
        byte c3=0x6b;
        byte[]t2=new byte[]{};
        byte[]t3=new byte[]{};
        byte[]t3c=new byte[]{};
        byte[]t3cfg=new byte[]{};
        byte[]t1=new byte[9];
        byte[]txData;
        t1[0]=c1;t1[1]=c2;t1[2]=c3;t1[3]=4;t1[4]=0;
        t1[5]=0x30;
        t1[6]=0x45;
        t1[7]=(byte)end;
        t1[8]=(byte)r;
        byte[]t4=new byte[]{};

        try {
            txData=con.getBytes(charset);

            int len=txData.length+3;///<The Size is the length occupied by cn+ The rest of the command length>
            t1l=(byte)(len%256);
            t1h=(byte)(len/256);
            t4[3]=t1l;
            t4[4]=t1h;
            setAlignment(alg);
            sendData(t3c);
            sendData(t3cfg);
            sendData(t2);
            sendData(t3);
            sendData(t1);
            sendData(t4);
            sendData(txData);
            sendData(new byte[]{});
            //back to the align left
            if(alg!=0)setAlignment(0);

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return this;

    }

    public POSPrinter printPageModelData() {
        sendData(EscCommand.printPageModeData());
        return this;
    }

    public POSPrinter feedDot(int dot) {
        sendData(EscCommand.feedDots(dot));
        return this;
    }


    public POSPrinter printBitmap(Bitmap bm, int align, int nl) {
        return printBitmap(bm,align,nl,0);
    }

    /**
     * Print a bitmap
     * @param path Path of image file
     * @param align alignment
     * @param nl max width
     *
     * */
    public POSPrinter printBitmap(String path, int align, int nl) {
        return printBitmap(path,align,nl,0);
    }

    /**
     * Print a bitmap
     * @param bm the bitmap
     * @param mode alignment
     * @param nl max width
     *
     *  */
    public POSPrinter printBitmap(final Bitmap bm, int mode, int nl, int type) {
        return printBitmap(bm,mode,nl,type, AlgorithmType.None);
    }

    /**
     * Print a bitmap
     * @param path Path of image file
     * @param mode alignment
     * @param nl max width
     *
     *  */
    public POSPrinter printBitmap(final String path, int mode, int nl, int ditherType) {
        return printBitmap(path,mode,nl,ditherType,AlgorithmType.None);
    }


    public POSPrinter printBitmapCompress(final Bitmap bm, int mode, int nl) {
        return printBitmapCompress(bm, mode, nl,0);
    }




    public POSPrinter printBitmapCompress(final Bitmap bm, int mode, int nl, int type) {
        Bitmap tmp = BitmapUtil.scaleToWidth(bm, nl);
        List<byte[]> lis = new ArrayList<>();
        lis.add(EscCommand.alignment(mode));
        lis.add(BitmapBinarizer.compressedRaster(type, tmp));
        if (tmp != bm) {
            if (!tmp.isRecycled()) tmp.recycle();
        }
        lis.add(EscCommand.alignment(0));
        sendData(lis);
        return this;
    }


    /** print a two color bitmap
     * @param bm the bitmap
     * @param align alignment
     * @param maxWidth the max width
     * */
    public POSPrinter printTwoColorBitmap(Bitmap bm, int align, int maxWidth, int m, int colorMode) {
        final Bitmap b2 = BitmapUtil.scaleToWidth(bm, maxWidth);
        List<byte[]> lis = new ArrayList<>();
        lis.add(EscCommand.alignment(align));
        // split into strips of 312 dots
        List<Bitmap> strips=BitmapUtil.splitByHeight(312,b2);
        for (int i = 0; i <strips.size(); i++) {
            lis.add(BitmapBinarizer.twoColorRaster(m,strips.get(i),colorMode));
            if(!strips.get(i).isRecycled()){
                strips.get(i).recycle();
            }
        }
        if (b2 != bm) {
            if (!b2.isRecycled()) b2.recycle();
        }
        lis.add(EscCommand.alignment(0));
        sendData(lis);
        return this;
    }


    public POSPrinter initializePrinter() {
        sendData(EscCommand.initialize());
        return this;
    }


    public POSPrinter setCharRightSpace(byte n) {
        sendData(EscCommand.rightSpacing(n));
        return this;
    }

    public POSPrinter selectDefaultCodePage(int x) {

        sendData(EscCommand.defaultCodePage(x));
        return this;
    }



    public POSPrinter selectCodePage(int p) {
        sendData(EscCommand.codePage(p));
        return this;
    }

    public POSPrinter selectCharacterFont(int t) {
        sendData(EscCommand.characterFont(t));
        return this;
    }

    /**Cut half and feed
     * */
    public POSPrinter cutHalfAndFeed(final int m) {

        sendData(EscCommand.cutAndFeed(66,m));
        return this;
    }

    /**Cut the paper
     * */
    public POSPrinter cutPaper() {

        return cutPaper(1);
    }


    /**Cut the paper
     * */
    public POSPrinter cutPaper(int a) {
        sendData(EscCommand.cut(a));
        return this;
    }
    /**Feed one line
     * */
    public  POSPrinter feedLine() {
        return feedLine(1);

    }

    /**Feed a specified number of line
     * @param m number of lines to be feed
     * */
    public POSPrinter feedLine(int m) {
        byte[] fd=new byte[m];
        Arrays.fill(fd,(byte)10);
        sendData(fd);
        return this;
    }

    /**Sets the alignment
     * */
    public POSPrinter setAlignment(int mode) {
        sendData(EscCommand.alignment(mode));
        return this;
    }

    /**
     * print text with alignment, attribute and size, then reset them
     *
     * @param m    attribute bits
     * @param size text size
     * */
    public POSPrinter printText(String txt, int mode, int m, int size) {
        List<byte[]> list = new ArrayList<>();
        // align
        list.add(EscCommand.alignment(mode));
        // attribute
        if ((m & 0x01) > 0) {
            list.add(EscCommand.bold(1));
        }
        if ((m & 0x08) > 0) {
            list.add(EscCommand.reverse(1));
        }
        if ((m & 0x10) > 0) {
            list.add(EscCommand.underline(1));
        }
        if ((m & 0x100) > 0) {
            list.add(EscCommand.fontMode(2));
        } else
        if ((m & 0x80) > 0) {
            list.add(EscCommand.fontMode(1));
        }
        // size
        list.add(EscCommand.characterSize(size));
        // insert the text
        list.add(encode(txt));
        // back to left
        list.add(EscCommand.alignment(0));
        // cancel attribute
        list.add(EscCommand.bold(0));
        list.add(EscCommand.reverse(0));
        list.add(EscCommand.underline(0));
        list.add(EscCommand.fontMode(0));
        list.add(EscCommand.characterSize(0));
        sendData(list);
        return this;
    }

    /**
     * set text attribute and size for following text
     *
     * @param m    attribute bits
     * @param size text size
     * */
    public POSPrinter setTextStyle(int m, int size) {
        List<byte[]> list = new ArrayList<>();
        if ((m & 0x01) > 0) {
            list.add(EscCommand.bold(1));
        } else {
            list.add(EscCommand.bold(0));
        }
        if ((m & 0x08) > 0) {
            list.add(EscCommand.reverse(1));
        } else {
            list.add(EscCommand.reverse(0));
        }
        if ((m & 0x10) > 0) {
            list.add(EscCommand.underline(1));
        } else {
            list.add(EscCommand.underline(0));
        }
        if ((m & 0x100) > 0) {
            list.add(EscCommand.fontMode(2));
        } else if ((m & 0x80) > 0) {
            list.add(EscCommand.fontMode(1));
        } else {
            list.add(EscCommand.fontMode(0));
        }
        list.add(EscCommand.characterSize(size));
        sendData(list);
        return this;
    }

    /**print a line of txt
     * @param txt text
     * @param attr attribute
     * */
    public POSPrinter printTextAttribute(String txt, int attr) {
        printText(txt,0,attr,0);
        return this;
    }

    /**print a line of txt
     * @param txt text
     * @param txtSize text size
     * */
    public POSPrinter printTextSize(String txt, int txtSize) {
        printText(txt,0,0,txtSize);
        return this;
    }

    /**print a line of txt
     * @param txt text
     * @param align alignment
     * */
    public POSPrinter printTextAlignment(String txt, int align) {
        printText(txt,align,0,0);
        return this;
    }


    /**Sets the line spacing
     * @param ft spacing, -1 restores the default
     *
     *  */
    public POSPrinter setLineSpacing(int ft) {
        if(ft==-1)sendData(EscCommand.defaultLineSpacing());
        else
            sendData(EscCommand.lineSpacing(ft));
        return this;
    }

    public POSPrinter openOrCloseAutoReturnPrintState(int s) {
        sendData(EscCommand.autoReturnPrintState(s));
        return this;
    }

    /**
     * print string.
     *
     * */
    public POSPrinter printString(String content) {

        sendData(encode(content));
        return this;

    }


    /**Sets the chinese model
     * */
    public void setChineseModel(boolean tr) {
        sendData(EscCommand.chineseMode(tr?0x80:0x88));
    }

    /**Get Printer info
     *
     *
     * */
    public void getPrinterInfo(IInfoCallback callback) {
        POSConnect.backgroundThreadExecutor.execute(()-> readPrinterInfo(callback));
    }

    private void readPrinterInfo(IInfoCallback callback) {
        ((SyncConnection)connection).prepareRead();
        PrinterInfo result = new PrinterInfo(connection.getConnectType());
        //get printer model id
        String temp = readInfoField(new byte[]{}, callback);
        if (temp != null) result.modelId = temp;
        else return;
        //get printer firmware version
        temp = readInfoField(new byte[]{}, callback);
        if (temp != null) result.firmwareVersion = temp;
        else return;
        //get printer mark
        temp = readInfoField(new byte[]{}, callback);
        if (temp != null) result.markerName = temp;
        else return;

        //get printer serial number
        temp = readInfoField(new byte[]{}, callback);
        if (temp != null) result.serialNumber = temp;
        else return;
        result.printerUniqueId = temp;
        //get printer deviceName
        temp = readInfoField(new byte[]{}, callback);
        if (temp != null) result.modelName = temp;
        else return;

        POSConnect.mainThreadExecutor.execute(() -> callback.receive(result));
    }

    private String readInfoField(byte[] cmd, IInfoCallback callback){
        connection.sendSync(cmd);
        byte[] result = connection.readSync(2000);
        if (null != result && result.length > 0) {
            return new String(result);
        } else {
            POSConnect.mainThreadExecutor.execute(() -> callback.receive(null));
            return null;
        }

    }

    /**
     * Enables or disables the transaction mode of the connection
     */
    public void setTransaction(boolean enable){
        connection.setTransaction(enable);
    }

    public void clearTransaction(){
        connection.clearTransaction();
    }

    public void transactionPrint(IStatusCallback sc){
        POSConnect.backgroundThreadExecutor.execute(()-> runTransactionPrint(sc));
    }

    private void runTransactionPrint(IStatusCallback sc){
        ((SyncConnection)connection).prepareRead();
        connection.transactionPrint();
        connection.sendSync(new byte[]{});
        byte[]result = connection.readSync(5000);
        POSConnect.mainThreadExecutor.execute(() -> dispatchTransactionResult(result, sc));
    }

    private static void dispatchTransactionResult(byte[] result, IStatusCallback sc){
        if(null != result && result.length > 0){
            sc.receive(1);
            return;
        }
        sc.receive(0);
    }

    /** print bit map
     * @param path the resourse of image
     * @param align alignment
     * @param maxWidth the max width
     * @param type the model of deal with image
     * */
    public POSPrinter printBitmap(String path, int align, int maxWidth, int m, AlgorithmType type) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path,options);
        int ww=options.outWidth;
        int hh=options.outHeight;
        if (ww > maxWidth) {
            int nh = (maxWidth * 2 * hh) / ww; //计算出目标图片的实际高度
            options.inJustDecodeBounds = false;
            options.inSampleSize=calculateInSampleSize(options,maxWidth*2,nh);
            Bitmap b=BitmapFactory.decodeFile(path,options);
            printBitmap(b,align,maxWidth,m,type);
        } else {
            Bitmap b = BitmapFactory.decodeFile(path);
            printBitmap(b,align,maxWidth,m,type);
        }

        return this;

    }

    private int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth,final int reqHeight) {
        final int height=options.outHeight;
        final int width=options.outWidth;
        int inSampleSize=1;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio=Math.round((float)height/reqHeight);
            final int widthRatio=Math.round((float)width/reqWidth);
            inSampleSize=Math.max(heightRatio,widthRatio);
        }
        return inSampleSize;
    }


    /** print bit map
     * @param b the bitmap
     * @param align alignment
     * @param maxWidth the max width
     * @param type the model of deal with image
     * */
    public POSPrinter printBitmap(Bitmap b, int align, int maxWidth, int m, AlgorithmType type) {
        final Bitmap b2 = BitmapUtil.scaleToWidth(b, maxWidth);
        List<byte[]> lis = new ArrayList<>();
        lis.add(EscCommand.alignment(align));
        // split into strips of 312 dots
        List<Bitmap> strips=BitmapUtil.splitByHeight(312,b2);
        for (int i = 0; i <strips.size(); i++) {
            lis.add(BitmapBinarizer.raster(m,strips.get(i),type));
            if(!strips.get(i).isRecycled()){
                strips.get(i).recycle();
            }
        }
        if (b2 != b) {
            if (!b2.isRecycled()) b2.recycle();
        }
        lis.add(EscCommand.alignment(0));
        sendData(lis);
        return this;
    }


    @Override
    public POSPrinter sendData(byte[] data) {
        super.sendData(data);
        return this;
    }

    @Override
    public POSPrinter sendData(List<byte[]> list) {
        super.sendData(list);
        PrintDataLogger.logData(list);
        return this;
    }

    /**searchNetDevice
     * @throws SocketException
     * @param b callback
     * */
    public static void searchNetDevice(UdpCallback b) throws SocketException
    {
        if(POSConnect.appCtx==null)
            throw new NullPointerException("Please call init method first");
        posUdpNet.searchNetDevice(b);
    }

    /**udpNetConfig
     * @param targetMac target mac of Printer
     * @param ip to set
     * @param mask to set
     * @param gateway to set
     * */
    public static void udpNetConfig(byte[] targetMac, byte[] ip, byte[] mask, byte[] gateway, boolean isDhcpEnable)
    {
        posUdpNet.udpNetConfig( targetMac,  ip,  mask,  gateway,  isDhcpEnable);
    }


    /** setNetAll
     * @param ip to set
     * @param mask to set
     * @param gateway to set
     * @param dhcp to enable
     * */
    public void setNetAll(final byte[]ip,final byte[]mask,final byte[]gateway,final boolean dhcp){

        ByteArrayOutputStream ms=new ByteArrayOutputStream();
        appendBytes(ms,new byte[]{});
        //true==dhcp
        ms.write(dhcp?1:0);
        ms.write(90);
        appendBytes(ms,ip);
        appendBytes(ms,mask);
        appendBytes(ms,gateway);
        sendData(ms.toByteArray());

    }

    /** setWifi
     * @param ip to set
     * @param mask to set
     * @param gateway to set
     * @param name network name
     * @param ps password
     * @param dhcp to enable
     * */
    public void wifiConfig(final byte[]ip,final byte[]mask,final byte[]gateway,final String name,final String ps,final byte dhcp){
        ByteArrayOutputStream ms=new ByteArrayOutputStream();
        appendBytes(ms,new byte[]{});
        appendBytes(ms,ip);
        appendBytes(ms,mask);
        appendBytes(ms,gateway);
        ms.write(dhcp);
        appendBytes(ms,encode(name));
        ms.write(0);
        if(!TextUtils.isEmpty(ps)) {
            appendBytes(ms, encode(ps));
        }
        ms.write(0);
        sendData(ms.toByteArray());
    }

    /** setBluetooth
     * @param name name to set
     * @param ps password to set
     * */
    public void setBluetooth(final String name,final String ps){
        ByteArrayOutputStream ms=new ByteArrayOutputStream();
        appendBytes(ms,new byte[]{});
        if(!TextUtils.isEmpty(name)) {
            appendBytes(ms, encode(name));
        }
        appendBytes(ms,new byte[]{});
        if(!TextUtils.isEmpty(ps)) {
            appendBytes(ms, encode(ps));
        }
        appendBytes(ms,new byte[]{});
        sendData(ms.toByteArray());
    }

    /** setIp
     * @param ip to set
     * */
    public void setIp(final byte[]ip){
        ByteArrayOutputStream ms=new ByteArrayOutputStream();
        appendBytes(ms,new byte[]{});
        appendBytes(ms,ip);
        sendData(ms.toByteArray());
    }
    /** setGateway
     * @param gateway to set
     * */
    public void setGateway(final byte[]gateway){
        ByteArrayOutputStream ms=new ByteArrayOutputStream();
        appendBytes(ms,new byte[]{});
        appendBytes(ms,gateway);
        sendData(ms.toByteArray());
    }
    /** setMask
     * @param mask to set
     * */
    public void setMask(final byte[]mask){
        ByteArrayOutputStream ms=new ByteArrayOutputStream();
        appendBytes(ms,new byte[]{});
        appendBytes(ms,mask);
        sendData(ms.toByteArray());
    }
    /** getSerialNumber
     * @param idc back to Data
     * */
    public void getSerialNumber(IDataCallback idc){
        if(connection==null)return;
        sendData(new byte[]{});
        connection.readData(3000,idc);

    }
    /**
     * the density of printer
     * @param density at least 1
     *
     * */
    public void setDensity(byte density) {
        if (density < 1) density = 1;
        sendData(new byte[]{});
    }


    /**
     * Queries the printer status and reports the first set status bit
     * as a code from 1 to 6, or 0 if none is set.
     * */
    public void pingPrinter(IStatusCallback sc) {
        printerStatusII(code -> parseStatusBits(sc, code));
    }

    private static void parseStatusBits(IStatusCallback sc,int code){
        if(code<0){
            sc.receive(code);
            return;
        }

        if((code&0x01)>0){
            sc.receive(1);
            return;
        }
        if((code&0x02)>0){
            sc.receive(2);
            return;
        }
        if((code&0x04)>0){
            sc.receive(3);
            return;
        }

        if((code&0x20)>0){
            sc.receive(4);

            return;
        }
        if((code&0x40)>0){
            sc.receive(5);

            return;
        }
        if((code&0x80)>0){
            sc.receive(6);
            return;
        }
        sc.receive(0);
    }

    private static void dispatchStatusCode(IStatusCallback sc,int code) {
        sc.receive(code);
    }

    /**Reads the printer status and reports it as bit flags,
     * -3 without reply, -4 for a short reply.
     * */
    public void printerStatusII(IStatusCallback sc) {
        PrintDataLogger.log( "printerStatusII");
        POSConnect.backgroundThreadExecutor.execute(()-> queryPrinterStatus(sc));

    }

    ///<实时取得打印机状态，异步返回此值。

    private void queryPrinterStatus(IStatusCallback sc) {

            if(connection instanceof SyncConnection){
                ((SyncConnection)connection).prepareRead();
            }
            sendData(new byte[]{});
            byte[] out = connection.readSync(3000);
            int code=0;
        if(null == out){

            code=-3;
        }
        else if(out.length<4){// reply too short
            code=-4;
        }
        else {

            if((out[0]&0x10)==0) code+=1;
            if((out[1]&0x80)==0)code+=2;
            if((out[1]&0x24)>0)code+=4;
            if((out[1]&0x02)>0)code+=8;
            if((out[1]&0x10)==0)code+=0x10;
            if((out[1]&0x40)>0)code+=0x20;
            if((out[2]&0x08)>0)code+=0x40;
            if((out[3]&0x04)>0)code+=0x80;
        }

        int code_ = code;
        POSConnect.mainThreadExecutor.execute(() -> dispatchStatusCode(sc, code_));

    }

    /**status check
     * @param cmd status to request
     * @param timeout in milliseconds
     * */
    public void printerCheck(int cmd,int timeout,IDataCallback idc) {
        PrintDataLogger.log( "printerCheck");
        if(connection==null)return;

        sendData(EscCommand.realTimeStatus(cmd));

        connection.readData(timeout,idc);
    }

    /**get Printer Status
     * @param sc receives the status code
     * */
    public void printerStatus(final IStatusCallback sc) {
        PrintDataLogger.log( "printerStatus");
        printerCheck(2,5000, data -> {
            parsePrinterStatus(sc,data);
        });
    }

    /**Checks the reply of a status query.
     * Returns true only for a single byte reply; otherwise the callback
     * already got an error code or the combined multi byte value.
     * */
    private boolean baseStatusCheck(byte[] datas, IStatusCallback sc) {
        if(null == datas){
            PrintDataLogger.log("baseStatusCheck data is null");
            sc.receive(-3);
            return false;
        }
        if(datas.length==0){
            PrintDataLogger.log("baseStatusCheck data length is 0");
            sc.receive(-4);
            return false;
        }
        if(datas.length>1){
            int code=datas[0]+(datas[1]<<8);
            if(datas.length>2){
                code+=datas[2]<<16;
            }
            sc.receive(datas.length>3?code+(datas[3]<<24):code);
            return false;
        }
        return true;
    }

    private void parsePrinterStatus(IStatusCallback sc,byte[] datas) {
        if(!baseStatusCheck(datas,sc)){
            return;
        }

        if(datas[0]<0){
            sc.receive(datas[0]);
            return;
        }
        if((datas[0]&0x08)>0){
            sc.receive(8);
            return;
        }

        if((datas[0]&0x04)>0){
            sc.receive(16);
            return;
        }

        if((datas[0]&0x20)>0){
            sc.receive(1);

            return;
        }
        if((datas[0]&0x40)>0){
            sc.receive(64);

            return;
        }

        if((datas[0]&0x10)>0&&(datas[0]&0x02)>0){
            requestDetailedStatus(sc);
            return;
        }

        sc.receive(-1);
    }

    private static void parseCashBoxStatus(IStatusCallback sc, byte[] datas) {

        if(null != datas&&datas.length==1){
            if((datas[0]&0x04)>0){
                sc.receive(1);
                return;
            }
            else {
                sc.receive(0);
                return;
            }
        }
        sc.receive(-1);
    }

    private void requestDetailedStatus(IStatusCallback sc) {
        printerCheck(4,2000, data -> {
            parseRealTimePrinterStatus(sc,data);
        });
    }

    private void parseRealTimePrinterStatus(IStatusCallback sc, byte[] datas) {
        if(!baseStatusCheck(datas,sc)){
            return;
        }
        if(datas[0]<0){
            sc.receive(datas[0]);
            return;
        }
        if((datas[0]&0x0C)>0){
            sc.receive(12);
            return;
        }
        sc.receive(0);
    }

    @Override
    protected void sendHeartbeat() {
        IDeviceConnection connection = this.connection;
        if(null == connection){
            return;
        }
        connection.sendSync(new byte[]{});
    }

    private void sendDataWithStatus(byte[] data, IStatusCallback sc){
        connection.sendSync(data);
        connection.sendSync(new byte[]{});
        byte[]result = connection.readSync(2000);
        POSConnect.mainThreadExecutor.execute(() -> dispatchSendResult(result, sc));
    }

    private static void dispatchSendResult(byte[] result, IStatusCallback sc){
        if(null != result && result.length > 0){
            sc.receive(1);
            return;
        }
        sc.receive(0);
    }
}
