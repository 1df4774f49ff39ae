/*
 * Sends a firmware file to a printer over an IDeviceConnection on a background thread, and reports
 * progress and result codes through an IStatusCallback on POSConnect's main-thread executor.
 * getFileBytes reads the file once into a 4-byte head, a 4-byte length, a list of data chunks and
 * a 4-byte crc taken from the end of the data. The head picks between the "XPRT" layout, parsed by
 * readGd427Len, and the plain layout parsed by readBee. For the XPRT layout, startUpdate first
 * queries the printer and matches its reply against the firmware info; it then sends head and
 * length, expects each echoed back, streams the chunks and waits for the crc echo. Replies come
 * either from readSync or, in loop-read mode, from bytes pushed in through setLoopReadData and
 * drained under readLock.
 */
package net.posprinter.esc;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.posprinter.IDeviceConnection;
import net.posprinter.POSConnect;
import net.posprinter.connection.SyncConnection;
import net.posprinter.utils.ByteUtils;
import net.posprinter.utils.PrintDataLogger;
import net.posprinter.posprinterface.IStatusCallback;
import net.posprinter.posprinterface.IStrCallback;

/**
 * One instance keeps the parsed file state (head, length, crc, chunks, firmware info) that
 * getFileBytes fills and startUpdate reads, so the head, length and crc fields only hold file data
 * after the first startUpdate has parsed the file.
 */
public class PosFirmwareUpdate {

    private final String TAG = "PosFirmwareUpdate";
    private IDeviceConnection curConnect;
    private final String filePath;
    private final IStatusCallback progress;

    /**
     * First four bytes of the file; isGd427 tests them against "XPRT", and they are sent first and
     * must come back in the printer's reply.
     */
    private final byte[] head = new byte[4];
    /**
     * Length field, bytes 4 to 7 of a plain file or the four bytes after the firmware info block
     * of an XPRT file; sent second and expected back.
     */
    private final byte[] length = new byte[4];
    /**
     * Last four bytes of the chunked payload; after all chunks are sent, the printer's reply must
     * contain them for the update to count as a success.
     */
    private final byte[] crc = new byte[4];
    /**
     * Set from available() in getFileBytes and used as the progress denominator through
     * allProgress.
     */
    private int fileSize;
    private int allProgress;
    /**
     * Progress numerator: bytes acknowledged so far, including 4 each for head and length.
     */
    private int count = 0;
    private String gd427FmwInfo;
    /**
     * Chunks in send order, cached after the first successful parse; entry 0 is an empty array
     * added before parsing.
     */
    List<byte[]> allBytes;
    /**
     * Result codes are negative so one callback can carry both them and percentages from 0 to 100.
     */
    public static final int UPDATE_FAIL = -1;
    public static final int UPDATE_SUCCESS = -2;
    public static final int UPDATE_FMW_ERROR = -3;
    public static final int UPDATE_QUERY_FAIL = -4;
    /**
     * When true, no read calls readSync; the owner must push received bytes in through
     * setLoopReadData.
     */
    private boolean isLoopRead = false;
    private byte[] loopReadData = new byte[]{};
    /**
     * Guards loopReadData between the pushing thread and the update or version thread that drains
     * it.
     */
    private final String readLock = "readLock";

    public PosFirmwareUpdate(IDeviceConnection curConnect, String filePath, IStatusCallback progress) {
        this.curConnect = curConnect;
        this.filePath = filePath;
        this.progress = progress;
    }

    public PosFirmwareUpdate(IDeviceConnection curConnect, String filePath, IStatusCallback progress, boolean isLoopRead) {
        this.curConnect = curConnect;
        this.filePath = filePath;
        this.progress = progress;
        this.isLoopRead = isLoopRead;
    }

    /**
     * Appends rather than replaces, so bytes arriving in several pieces between two reads are all
     * kept until the next readData or readDataAndCmp drains them.
     */
    public void setLoopReadData(byte[] data){
        synchronized (readLock){
            loopReadData = ByteUtils.concat(loopReadData,data);
        }
    }

    /**
     * A negative amount signals a send failure and reports UPDATE_FAIL instead of a percentage.
     */
    private void addCount(int add){
        if(add<0){
            notifyProgress(UPDATE_FAIL);
        }else{
            count += add;
            // The extra 8 covers the two addCount(4) calls for head and length. For a 1000-byte
            // plain file the chunks hold 992 bytes, so count ends at 1000 and this reports
            // 1000*100/1008 = 99 before startUpdate sends 100.
            notifyProgress(count * 100 / (allProgress + 8));
        }
    }

    private void gd427WaiteCheck() throws InterruptedException {
        int cutRange = fileSize / 20;
        //固定等待时间，0% -- 70%
        int waitCount = 14;
        int checkCount = 5;
        for(int i = 0; i< waitCount; i++){
            addCount(cutRange);
            Thread.sleep(1000);
        }

        for(int i = 0 ; i < checkCount; ++i){
            addCount(cutRange);
            String connectInfo;
            if(curConnect.getConnectType() == POSConnect.DEVICE_TYPE_USB) {
                connectInfo = "";
            }else {
                connectInfo = curConnect.getConnectInfo();
            }
            if(!curConnect.connectSync(connectInfo,null)){
                Thread.sleep(2000);
                continue;
            }
            addCount(cutRange);
            curConnect.sendSync(new byte[]{});
            byte[] data;
            data = readData(1000);
            if(data == null || data.length == 0){
                //连接出错
                notifyProgress(UPDATE_QUERY_FAIL);
                return;
            }
            addCount(cutRange);
            byte[] nextData = readData(300);
            curConnect.closeSync();
            if(nextData!=null && nextData.length>0){
                PrintDataLogger.log(TAG,"gd427WaiteCheck read next");
                data = ByteUtils.concat(data,nextData);
            }
            for (int j = 0; j < data.length; j++) {
                data[j] = (byte) (data[j] ^ 0x13);
            }
            String dataStr = new String(data);
            if (!dataStr.contains("")) {
                PrintDataLogger.log(TAG,"gd427WaiteCheck fail no GD32F427");
                notifyProgress(UPDATE_QUERY_FAIL);
                return;
            }

            if (dataStr.contains("BuildData:") && dataStr.contains(",")) {
                String build = dataStr.split("BuildData:")[1].split(",")[0];
                PrintDataLogger.log(TAG,"gd427WaiteCheck success:" + build);
                if (gd427FmwInfo.contains(build)) {
                    notifyProgress(100);
                    notifyProgress(UPDATE_SUCCESS);
                    return;
                } else {
                    notifyProgress(UPDATE_QUERY_FAIL);
                    return;
                }
            } else {
                PrintDataLogger.log(TAG,"gd427WaiteCheck fail no BuildData");
                //返回数据异常
                notifyProgress(UPDATE_QUERY_FAIL);
                break;
            }
        }
        notifyProgress(UPDATE_QUERY_FAIL);
    }

    /**
     * Runs the version query on a new thread and hands the callback an empty string on any read or
     * format failure. The second, shorter read collects the rest of a reply split across two
     * reads. An InterruptedException is rethrown on the worker thread, and the callback is then
     * never called.
     */
    public void getGd427PrinterVersion(IStrCallback callback){
        new Thread(() -> {
            // SyncConnection needs prepareRead before the query so that the reply can be read.
            if(curConnect instanceof SyncConnection){
                ((SyncConnection)curConnect).prepareRead();
            }
            curConnect.sendSync(new byte[]{});
            byte[] data = null;
            try {
                data = readData(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if(data !=null && data.length>0){
                byte[] nextData = null;
                try {
                    nextData = readData(300);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                if(nextData!=null && nextData.length>0){
                    PrintDataLogger.log(TAG,"getGd427PrinterVersion read next");
                    data = ByteUtils.concat(data,nextData);
                }
            }
            byte[] finalData = data;
            // The reply is checked and the callback run on the main-thread executor, not on the
            // worker thread.
            POSConnect.mainThreadExecutor.execute(() -> {
                if(finalData == null || finalData.length==0){
                    PrintDataLogger.log(TAG,"getGd427PrinterVersion fail: read err");
                    callback.receive("");
                    return;
                }
                // The reply text is recovered by XOR-ing every byte with 0x13 before it becomes a
                // String.
                for (int i = 0; i < finalData.length; i++) {
                    finalData[i] = (byte) (finalData[i] ^ 0x13);
                }
                String dataStr = new String(finalData);
                if (!dataStr.contains("")) {
                    PrintDataLogger.log(TAG,"getGd427PrinterVersion fail no GD32F427");
                    callback.receive("");
                    return;
                }else if(dataStr.contains("BuildData:") && dataStr.contains(",")){
                    // Takes the text between "BuildData:" and the next comma; parsing and
                    // reformatting drops leading zeros, so "0123" is reported as "123".
                    long version = Long.parseLong(dataStr.split("BuildData:")[1].split(",")[0]);
                    PrintDataLogger.log(TAG,"getGd427PrinterVersion success:" + version);
                    callback.receive(String.valueOf(version));
                }else {
                    PrintDataLogger.log(TAG,"getGd427PrinterVersion fail no BuildData");
                    //返回数据异常
                    callback.receive("");
                }
                PrintDataLogger.log(TAG,"versionInfo:"+dataStr);
            });
        }).start();
    }

    /**
     * Default of three reads, about 900 ms in total.
     */
    private boolean readDataAndCmp(byte[] cmpData) throws InterruptedException {
        return readDataAndCmp(cmpData,3);
    }

    /**
     * Makes up to maxRead reads of 300 ms each, skipping empty ones and joining short ones, and
     * compares as soon as the joined data is at least as long as cmpData. That comparison decides
     * the result without any more reads. For a 4-byte cmpData, reads of 2 and then 3 bytes merge
     * into 5 bytes, which are then searched.
     */
    private boolean readDataAndCmp(byte[] cmpData, int maxRead) throws InterruptedException {
        if(cmpData == null || cmpData.length == 0){
            return false;
        }
        byte[] newData = new byte[]{};
        // The comparison runs on hex strings, so extra bytes before or after the expected ones are
        // allowed.
        String cmpDataStr = ByteUtils.bytesToHex(cmpData);
        for (int i = 0; i < maxRead; i++) {
            byte[] data;
            if(isLoopRead){
                // In loop-read mode each attempt waits the full 300 ms and then takes everything
                // pushed so far, possibly nothing.
                Thread.sleep(300);
                synchronized (readLock){
                    data = loopReadData;
                    loopReadData = new byte[]{};
                }
            }else{
                data = curConnect.readSync(300);
            }
            PrintDataLogger.log(TAG,""+ByteUtils.bytesToHex(data));
            if(data.length == 0){//读不到数据
                continue;
            }
            // Only a previous short read gets joined; the first non-empty read is used as it is.
            if(newData.length != 0){
                byte[] merged = ByteUtils.concat(newData,data);
                PrintDataLogger.log("merger:"+ByteUtils.bytesToHex(data));
                data = merged;
            }
            if(data.length >= cmpData.length){
                String readStr = ByteUtils.bytesToHex(data);
                return readStr.contains(cmpDataStr);
            }else{
                // Too short to compare yet; kept and joined with the next read.
                newData = data;
            }
        }
        return false;
    }

    /**
     * Reads the head field, so the answer is only meaningful after getFileBytes has filled it.
     */
    private boolean isGd427(){
        return head[0] == 'X' && head[1] == 'P' && head[2] == 'R' && head[3] == 'T';
    }

    //验证 loader 固件类型是否对应，如果对应才升级
    private boolean isGd427Available(String printerInfo){
        PrintDataLogger.log(TAG,"isGd427Available");
        Pattern pattern = Pattern.compile("");
        Matcher matcher = pattern.matcher(printerInfo);
        if(!matcher.find()){
            return false;
        }
        PrintDataLogger.log(TAG,"isGd427Available printerInfo:"+printerInfo);
        PrintDataLogger.log(TAG,""+gd427FmwInfo);
        if((printerInfo.contains("") && !gd427FmwInfo.contains("")) ||
                (!printerInfo.contains("") && gd427FmwInfo.contains(""))){
            return false;
        }
        String printerValueStr = matcher.group(1);
        if(printerValueStr == null){
            return false;
        }
        // Each comma-separated entry carrying both "*" and ":" is a required key:value pair that
        // the other side must hold with the same value. The check runs from the firmware info to
        // the printer and then the other way round. With firmware "*A:1,B:2", printer values "A:1"
        // pass and "A:2" fail.
        String[] fmwInfoArr = gd427FmwInfo.split(",");
        String[] printerValuesArr = printerValueStr.split(",");
        for (String s : fmwInfoArr) {
            if (s.contains("*") && s.contains(":")) {
                if (!gd427Cmp(s, printerValuesArr)) {
                    return false;
                }
            }
        }

        for (String s : printerValuesArr) {
            if (s.contains("*") && s.contains(":")) {
                if (!gd427Cmp(s, fmwInfoArr)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The first entry in nodes whose key matches decides the result through its value; with no
     * matching key the node counts as unmatched.
     */
    private boolean gd427Cmp(String node,String[] nodes){
        Pair<String,String> pair = getKeyValue(node);
        for (String other : nodes) {
            Pair<String,String> otherPair = getKeyValue(other);
            if(pair.first.equals(otherPair.first)){
                return pair.second.equals(otherPair.second);
            }
        }
        return false;
    }

    /**
     * Every "*" is removed before splitting, so "*A:1" and "A:1" give the same key and value; only
     * the first two parts of the split are kept.
     */
    private Pair<String,String> getKeyValue(String node){
        node = node.replace("*","");
        String[] strArr = node.split(":");
        return new Pair<>(strArr[0],strArr[1]);
    }

    /**
     * The update runs on its own thread, and every outcome reaches the caller only through
     * notifyProgress. The steps must run in order: parse, optional printer check, head, length,
     * chunks, crc.
     */
    public void startUpdate(){
        new Thread(() -> {
            try {
                // A parsed file is reused if startUpdate is called again on the same instance.
                if (allBytes == null) {
                    allBytes = getFileBytes();
                }
                if (allBytes == null) {
                    PrintDataLogger.log(TAG, "FMW File err!");
                    notifyProgress(UPDATE_FMW_ERROR);
                    return;
                }

                // Only XPRT files are checked against the printer's reply before any update data
                // is sent; a mismatch ends with UPDATE_FMW_ERROR.
                if(isGd427()){
                    allProgress = fileSize;
                    curConnect.sendSync(new byte[]{});
                    byte[] data = readData(1000);
                    if(data == null || data.length == 0){
                        //连接出错
                        PrintDataLogger.log(TAG, "startUpdate read err!");
                        notifyProgress(UPDATE_FAIL);
                        return;
                    }
                    // A second short read catches the tail of a reply that arrives in two parts.
                    byte[] nextData = readData(300);
                    if(nextData!=null && nextData.length>0){
                        PrintDataLogger.log(TAG,"startUpdate read next");
                        data = ByteUtils.concat(data,nextData);
                    }
                    for (int i = 0; i < data.length; i++) {
                        data[i] = (byte) (data[i] ^ 0x13);
                    }
                    String dataStr = new String(data);
                    if (!isGd427Available(dataStr)){
                        notifyProgress(UPDATE_FMW_ERROR);
                        return;
                    }
                }else{
                    allProgress = fileSize;
                }

                PrintDataLogger.log(TAG, "startUpdate:" + filePath);
                //已经完成的
                count = 0;
                notifyProgress(count);

                PrintDataLogger.log(TAG, "startUpdate head:" + ByteUtils.bytesToHex(head));
                // Each header step must be echoed before the next is sent; a missing echo stops
                // with UPDATE_FMW_ERROR.
                curConnect.sendSync(updateHead(head));
                if (!readDataAndCmp(head)) {
                    notifyProgress(UPDATE_FMW_ERROR);
                    return;
                }
                // Head and length add 4 bytes each, matching the +8 in addCount's denominator.
                addCount(4);

                PrintDataLogger.log(TAG, "startUpdate len:" + ByteUtils.bytesToHex(length));
                curConnect.sendSync(updateLength(length));
                if (!readDataAndCmp(length)) {
                    notifyProgress(UPDATE_FMW_ERROR);
                    return;
                }
                addCount(4);

                PrintDataLogger.log(TAG, "startUpdate Update file, file length:" + fileSize);
                // Progress grows by the length the connection reports as sent; a result of zero or
                // less stops the update with UPDATE_FAIL.
                for (int i = 0; i < allBytes.size(); i++) {
                    int sendLen = curConnect.sendSync(allBytes.get(i));
                    if (sendLen <= 0) {
                        addCount(-1);
                        return;
                    }
                    addCount(sendLen);
                }

                // Up to ten 300 ms reads, about 3 s, for the printer to return the crc bytes.
                if (readDataAndCmp(crc,10)) {
                    notifyProgress(100);
                    notifyProgress(UPDATE_SUCCESS);
                } else {
                    notifyProgress(UPDATE_FAIL);
                }
            } catch (Exception e) {
                notifyProgress(UPDATE_FAIL);
            }
        }).start();
    }

    /**
     * Returns null for files of 12 bytes or fewer, or when the layout parser rejects the file;
     * otherwise fills head, length and crc as side effects.
     */
    private List<byte[]> getFileBytes() throws IOException {
        FileInputStream inputStream = new FileInputStream(filePath);

        fileSize = inputStream.available();
        if(fileSize <= 12){
            inputStream.close();
            return null;
        }

        ArrayList<byte[]> allBytes = new ArrayList<>();

        boolean isReadOk;
        //获取 head 信息
        allBytes.add(new byte[]{});
        inputStream.read(head);
        PrintDataLogger.log(TAG, "getFileBytes head:" + ByteUtils.bytesToHex(head));

        if(isGd427()){
            isReadOk = readGd427Len(inputStream, allBytes);
        }else{
            isReadOk = readBee(inputStream, allBytes);
        }
        if(!isReadOk){
            inputStream.close();
            return null;
        }

        // The crc may span two chunks. If the last chunk holds 2 bytes, cutLen is 2: two bytes
        // come from the end of the chunk before it and the two from the last chunk follow them.
        byte[] lastBytes = allBytes.get(allBytes.size() - 1);
        if (lastBytes.length >= 4) {
            System.arraycopy(lastBytes, lastBytes.length - 4, crc, 0, 4);
        } else {
            byte[] preLastBytes = allBytes.get(allBytes.size() - 2);
            int cutLen = 4 - lastBytes.length;
            System.arraycopy(preLastBytes, preLastBytes.length - cutLen, crc, 0, cutLen);
            System.arraycopy(lastBytes, 0, crc, cutLen, lastBytes.length);
        }
        PrintDataLogger.log(TAG, "" + ByteUtils.bytesToHex(crc));
        inputStream.close();
        return allBytes;
    }

    /**
     * Plain layout: bytes 4 to 7 are the length and the rest is split into 256-byte chunks. A
     * 1000-byte file leaves 992 bytes, giving three 256-byte chunks and a final 224-byte one.
     */
    private boolean readBee(FileInputStream inputStream,ArrayList<byte[]> allBytes) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        //存放分段数据的 buffer
        byte[] buffer = new byte[256];
        //获取文件全长
        inputStream.read(length);
        PrintDataLogger.log(TAG, "getFileBytes len:" + ByteUtils.bytesToHex(length));
        //循环分段读取剩余数据
        int readLen;
        while ((readLen = inputStream.read(buffer)) != -1) {
            //获取到每一段字节数组
            byteArrayOutputStream.write(buffer, 0, readLen);
            // toByteArray gives each chunk its own array, so reusing buffer and resetting the
            // stream does not change earlier chunks.
            allBytes.add(byteArrayOutputStream.toByteArray());
            byteArrayOutputStream.reset();
        }
        return true;
    }

    /**
     * XPRT layout, read after the head: one 7200-byte block holds a 52-byte header, a firmware
     * info block, a 4-byte length and the start of the data. The remaining data follows in chunks
     * of up to 7200 bytes. A file with less than 7200 bytes after the head is rejected.
     */
    private boolean readGd427Len(FileInputStream inputStream,ArrayList<byte[]> allBytes) throws IOException {
        int cutLen = 7200;
        byte[] buffer = new byte[cutLen];
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int readLen = inputStream.read(buffer);
        if(readLen<cutLen){
            return false;
        }
        // The info block's length comes from block bytes 44 to 47 through this expression.
        int fmwLen = buffer[44] ^ ((buffer[45] ^ 0x13) * 256 + 19
                + (buffer[46] ^ 0x13) * 256 * 256
                + (buffer[47] ^ 0x13) * 256 * 256 * 256);

        int headLen = 52;
        int lenLen = 4;
        // Limits fmwLen so the copies below stay inside the block: with readLen 7200, fmwLen can
        // be at most 7144 and totalLen at most 7200.
        if(fmwLen < 0 || fmwLen > readLen - headLen - lenLen){
            return false;
        }
        int totalLen = headLen + fmwLen + lenLen;
        //固件信息 (文件判定)
        byte[] fmwBytes = new byte[fmwLen];
        for(int i = 0 ; i < fmwBytes.length;++i){
            // The info block is stored XOR-ed with 0x13, the same as the printer's replies.
            fmwBytes[i] = (byte) (buffer[headLen + i] ^ 0x13);
        }
        gd427FmwInfo = new String(fmwBytes).replace("AppM0000", "").split("")[0];
        //固定长度 (长度信息)
        int lenPos = headLen + fmwLen;
        System.arraycopy(buffer,lenPos,length,0,lenLen);
        PrintDataLogger.log(TAG, "getFileBytes len:" + ByteUtils.bytesToHex(length));

        //文件前包含的其他信息
        byteArrayOutputStream.write(buffer,totalLen,readLen - totalLen);
        allBytes.add(byteArrayOutputStream.toByteArray());
        byteArrayOutputStream.reset();

        //循环分段读取剩余数据
        while ((readLen = inputStream.read(buffer)) != -1) {
            //获取到每一段字节数组
            byteArrayOutputStream.write(buffer, 0, readLen);
            allBytes.add(byteArrayOutputStream.toByteArray());
            byteArrayOutputStream.reset();
        }
        return true;
    }

    /**
     * In loop-read mode the thread sleeps for the whole timeout and then takes everything pushed
     * so far, possibly an empty array; otherwise readSync waits up to the timeout.
     */
    private byte[] readData(int timeout) throws InterruptedException {
        if(isLoopRead){
            Thread.sleep(timeout);
            synchronized (readLock){
                byte[] readData = loopReadData;
                loopReadData = new byte[]{};
                return readData;
            }
        }
        return curConnect.readSync(timeout);
    }

    /**
     * Builds the head packet: the fixed leading bytes followed by the four head bytes, or an empty
     * array if writing fails.
     */
    private byte[] updateHead(byte[] head) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(new byte[]{});
            byteArrayOutputStream.write(head);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new byte[]{};
    }

    /**
     * Same packet shape as updateHead, carrying the four length bytes.
     */
    private byte[] updateLength(byte[] length) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byteArrayOutputStream.write(new byte[]{});
            byteArrayOutputStream.write(length);
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new byte[]{};
    }

    /**
     * Posts each value to the main-thread executor, so the callback always runs there rather than
     * on the update or version thread.
     */
    private void notifyProgress(final int pro) {
        POSConnect.mainThreadExecutor.execute(() -> {
            progress.receive(pro);
        });
    }
}
