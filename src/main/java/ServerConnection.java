/*
 * Fetches game data over HTTP on one worker thread while the calling thread keeps the screen
 * updating. startRequest passes a request string to the worker through static fields, wakes it,
 * and polls until the worker sets finished or a 60 second deadline passes. The worker runs
 * postRequest, which fills downloadedData and moves status through idle, downloading, success,
 * failure or timeout. getData builds on this: it first gets a request path from a handshake whose
 * reply parseHeader decodes, then checks a 40-entry cache, and otherwise downloads the path plus
 * the name. A session id is kept in a record store between runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * 服务器连接类
 */
public class ServerConnection
  implements Runnable
{
  private static String requestPath = null;
  private static int pathRetries = 0;
  /**
   * When true, requests go to the proxy address and the real host is sent in the X-Online-Host
   * header.
   */
  public static boolean useTestServer = true;
  /**
   * Creating this object starts the worker thread, and the constructor points instance at it; run
   * synchronizes and waits on that object.
   */
  public static ServerConnection instance = new ServerConnection();
  public static byte[] uploadData = null;
  public static byte[] downloadedData = null;
  /**
   * cachedKeys[i] and cachedData[i] form one entry. Keys are request strings, filled in slot
   * order, with the oldest entry at index 0.
   */
  public static byte[][] cachedData = new byte[40][];
  public static String pendingKey = null;
  public static String[] cachedKeys = new String[40];
  public static int progress = 0;
  public static int totalSize = 0;
  /**
   * Index into statusTexts: 0 idle, 1 downloading, 2 success, 3 failure, 4 timeout, and 5, which
   * is set when the handshake reply carries tag 3.
   */
  public static int status = 0;
  public static final String[] spinnerFrames = { "/", "-", "\\", "|" };
  public static String pushMessage = null;
  private static String pendingRequest = null;

  public static final String[] statusTexts = { "空闲", "下载中", "下载成功", "下载失败", "下载超时", "盗版！" };

  private static boolean finished = false;
  public static String sessionId = "0000000000000000";

  public ServerConnection()
  {
    instance = this;
    new Thread(this).start();
  }

  /**
   * 将当前下载结果存入缓存，缓存已满时移除最早的一项
   */
  public static void cacheCurrentResult()
  {
    // The stored key is pendingKey, which run sets to the request string. An entry downloaded by
    // getData is therefore keyed as requestPath + name, the same string its cache lookup compares.
    int slot = -1;
    for (int j = 0; j < 40; j++)
      if (cachedKeys[j] == null)
      {
        slot = j;
        break;
      }
    System.out.println("NetWorkK = " + slot);

    // With all 40 slots full, entries 1 to 39 move down one place and entry 0 is dropped; the new
    // result then takes slot 39.
    if (slot < 0)
    {
      slot = 39;
      for (int j = 0; j < 39; j++)
      {
        cachedKeys[j] = null;
        cachedData[j] = null;
        cachedKeys[j] = cachedKeys[(j + 1)];
        cachedData[j] = cachedData[(j + 1)];
      }
      cachedKeys[slot] = null;
      cachedData[slot] = null;
    }

    cachedKeys[slot] = pendingKey;
    cachedData[slot] = downloadedData;
    pendingKey = null;
    downloadedData = null;
    GameLoop.reset();
  }

  /**
   * 发起请求方法
   * 作用：从服务器下载需要的数据
   * @param request 指定URL参数
   */
  private static void postRequest(String request)
  {
    HttpConnection connection = null;
    InputStream input = null;
    OutputStream output = null;

    GameLoop.reset();
    // status is shared with the polling thread. startRequest may set it to 4 at any time, which
    // stops the read loop below and keeps partial data out of downloadedData.
    status = 1;
    try
    {
      // 初始化 HttpConnection
      connection = openConnection(request);
      // 设置请求方式为 POST
      connection.setRequestMethod("POST");
      // 有上传数据时，获取输出流并写入
      if (uploadData != null)
      {
        output = connection.openOutputStream();
        output.write(uploadData);
      }

      //获取请求的返回结果
      if (connection.getResponseCode() == 200)
      {
        input = connection.openInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int b;
        // 将返回的数据（ 输入流输出到名为 ByteArrayOutputStream 的流中）
        while (((b = input.read()) != -1) && (status != 4))
        {
          buffer.write(b);
        }
        // 如果不是超时, 将数据（服务器返回的数据）写入 downloadedData
        if (status != 4)
          downloadedData = buffer.toByteArray();
        input.close();
        buffer.close();
        input = null;
        buffer = null;
        if (output != null)
        {
          output.close();
          output = null;
        }
      }
      else
      {
        // Any response code other than 200 counts as a failure, and no body is read.
        status = 3;
      }

      if (connection != null)
      {
        connection.close();
        connection = null;
      }
      // Only a download still running succeeded; a failure (3) or timeout (4) stays as it is.
      if (status == 1)
        status = 2;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      status = 3;
    }
    finally
    {
      try
      {
        if (input != null)
        {
          input.close();
          input = null;
        }
        if (output != null)
        {
          output.close();
          output = null;
        }
        if (connection != null)
        {
          connection.close();
          connection = null;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * 创建HttpConnection对象, 用于连接服务器， 发送和接受解析数据
   */
  private static HttpConnection openConnection(String request)
  {
    HttpConnection connection = null;
    // The P24-Server app property (host:port), when set, takes the place of both fixed hosts.
    String server = P24.instance.getAppProperty("P24-Server");
    // Without the property, the test path connects to a fixed proxy and sends the fixed host as
    // X-Online-Host.
    String proxy = server != null ? server : "10.0.0.172:80";
    String host = server != null ? server : "203.0.113.10";
    try
    {
      if (useTestServer)
      {
        System.out.println("");
        System.out.println("=========================================");
        System.out.println("http://" + proxy + "/P24_GameServer/" + request);
        System.out.println("X-Online-Host" + host);
        System.out.println("=========================================");
        // 拼接 Url
        String url = "http://" + proxy + "/P24_GameServer/" + request;

        XConnection xConnection = new XConnection();
        Connection opened;
        if (url.startsWith("sms"))
        {
          opened = xConnection;
        }
        else
        {
          // 打开连接
          opened = Connector.open(url);
        }
        // 设置请求Header
        connection = (HttpConnection)opened;
        connection.setRequestProperty("X-Online-Host", host);
      }
      else
      {
        System.out.println("=========================================");
        System.out.println("http://" + host + "/P24_GameServer/" + request);
        System.out.println("=========================================");

        String url = "http://" + host + "/P24_GameServer/" + request;

        XConnection xConnection = new XConnection();
        Connection opened;
        if (url.startsWith("sms"))
        {
          opened = xConnection;
        }
        else
        {
          opened = Connector.open(url);
        }
        connection = (HttpConnection)opened;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // Null is returned when opening fails. The first call postRequest makes on it then throws, and
    // its catch records status 3.
    return connection;
  }

  /**
   * 开始请求数据
   */
  public static final void startRequest(String request)
  {
    pendingRequest = request;
    // Cleared before the worker is woken, so a request that ends at once is still seen as finished.
    finished = false;

    synchronized (instance)
    {
      instance.notify();
    }
    // The deadline only starts to count once the worker has left status 0. Every poll that still
    // sees 0 repeats the notify and pushes the deadline back by 60 seconds.
    long deadline = System.currentTimeMillis() + 60000L;
    int frame = 0;

    while (!finished)
    {
      GameLoop.processEvents();

      if (status == 0)
      {
        synchronized (instance)
        {
          instance.notify();
        }
        deadline = System.currentTimeMillis() + 60000L;
      }
      // frame cycles from 0 to 39, so frame / 10 picks spinner frames 0 to 3, each shown for ten
      // polls.
      if (++frame >= 40)
        frame = 0;
      showProgress(frame);

      if (System.currentTimeMillis() > deadline)
      {
        // Setting 4 here also ends the worker's read loop; finished may still be false when this
        // method returns.
        status = 4;
        break;
      }
      GameLoop.waitFrame();
    }
    return;
  }

  /**
   * 描绘加载画面
   */
  private static void showProgress(int frame)
  {
    // The + 1 keeps the divisor above zero while totalSize is 0, since run resets it before each
    // request.
    UiDraw.drawProgress(GameCanvas.frameGraphics, statusTexts[status] + spinnerFrames[(frame / 10)], progress * 100 / (totalSize + 1));
    GameCanvas.repaintNow();
  }

  /**
   * 获取指定资源的数据：必要时先向服务器获取PATH信息，再查找缓存，最后从服务器下载
   * @param name 资源名
   */
  public static byte[] getData(String name)
  {
    byte[] result = null;
    uploadData = null;
    downloadedData = null;
    GameLoop.reset();
    // PATH 信息的剩余有效次数
    pathRetries -= 1;
    if (pathRetries < 0)
    {
      requestPath = null;
    }
    if (requestPath == null)
    {
      // Up to three handshakes are tried. Each uploads session and player state to P24Server, and
      // a successful reply that yields no request path is turned into status 3.
      for (int i = 0; i < 3; i++)
      {
        buildUpload();
        startRequest("P24Server");

        if (status == 2)
        {
          parseHeader();
          if (requestPath != null)
          {
            pathRetries = 10;
            break;
          }
          status = 3;
        }

      }
    }

    System.out.println("finding " + name + " on cacsh.");

    // A cache hit is returned without any download.
    for (int i = 0; i < 40; i++)
    {
      if (cachedKeys[i] != null)
        System.out.println("Cacsh[" + i + "]:" + cachedKeys[i]);
      if ((cachedKeys[i] == null) || (!cachedKeys[i].equals(requestPath + name)))
        continue;
      return cachedData[i];
    }

    // 如果获取了服务器地址信息
    if (requestPath != null)
    {
      for (int i = 0; i < 3; i++)
      {
        startRequest(requestPath + name);
        if (status != 2)
          continue;
        try
        {
          // A reply starting with <!XML counts as a failure and is retried like any other failed
          // download.
          if (new String(downloadedData).startsWith("<!XML"))
          {
            status = 3;
            downloadedData = null;
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        if (status == 2)
          break;
      }
    }

    // Only a successful download is returned, and the result is not added to the cache here.
    if (status == 2)
      result = downloadedData;
    return result;
  }

  // 获取连接返回数据，并且转化为输入流
  public static DataInputStream getStream(String name)
  {
    DataInputStream stream = null;
    byte[] data = getData(name);
    if (data != null)
    {
      stream = new DataInputStream(new ByteArrayInputStream(data));
    }
    return stream;
  }

  /**
   * 解析服务器返回的数据
   */
  private static void parseHeader()
  {
    if (downloadedData == null)
      return;
    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(downloadedData));
    int tag = 0;
    try
    {
      // The reply must start with the UTF string x6game, followed by int tags, each with its
      // value. Tag 0 is a session id, which is also saved; 1 is a request path; 2 is a push
      // message; 3 carries no value but sets status 5. Any other tag ends parsing, and running out
      // of data ends it through the exception below.
      String magic = stream.readUTF();
      if (!magic.equals("x6game"))
        return;
      while (true)
      {
        tag = stream.readInt();
        if (tag == 0)
        {
          sessionId = stream.readUTF();
          saveSessionId();
          continue;
        }
        if (tag == 1)
        {
          requestPath = stream.readUTF();
          System.out.println("<REQUEST PATH> " + requestPath);
          continue;
        }
        if (tag == 2)
        {
          pushMessage = stream.readUTF();
          if (pushMessage.length() < 1)
            pushMessage = null;
          System.out.println("<REQUEST PUSH>");
          continue;
        }
        if (tag != 3)
          break;
        status = 5;
        System.out.println("<REQUEST REST>");
      }
    }
    catch (Exception e)
    {
      try
      {
        if (stream != null)
          stream.close();
      }
      catch (Exception e1)
      {
      }
      try
      {
        if (stream != null)
          stream.close();
      }
      catch (Exception e1)
      {
      }
    }
  }

  public void run()
  {
    do
    {
      try
      {
        synchronized (instance)
        {
          // wait is called on this while the lock is held on instance, and the constructor makes
          // them the same object. An interrupted wait still falls through and runs a request.
          wait();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      status = 0;
      progress = 0;
      totalSize = 0;
      downloadedData = null;
      // pendingKey records the request so that cacheCurrentResult can key the downloaded bytes by
      // it.
      pendingKey = pendingRequest;
      postRequest(pendingRequest);
      uploadData = null;
      pendingRequest = null;
      // finished is set last, after uploadData is cleared, so the polling loop in startRequest
      // only ends once the request is fully done.
      finished = true;
    }
    while (true);
  }

  /**
   * 构造上传给服务器的数据：会话ID及角色状态
   */
  public static void buildUpload()
  {
    // The upload is the magic string, the session id, fourteen ints, three flag bytes and 99
    // script-variable bytes; the handshake in getData sends it to P24Server.
    loadSessionId();
    try
    {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      dataStream.writeUTF("x6game");
      dataStream.writeUTF(sessionId);
      dataStream.writeInt(17);
      dataStream.writeInt(16);
      // Play time is sent in whole hours; for example, 7300 seconds gives 2.
      dataStream.writeInt(GameState.playTimeSeconds / 3600);
      dataStream.writeInt(GameState.mainMonster.level);
      dataStream.writeInt(GameState.paymentCount);
      dataStream.writeInt(GameState.onlinePaymentCount);
      dataStream.writeInt(GameState.recordInt3);
      dataStream.writeInt(GameState.recordInt4);
      dataStream.writeInt(GameState.recordInt5);
      dataStream.writeInt(GameState.recordInt7);
      dataStream.writeInt(GameState.recordInt8);
      dataStream.writeInt(GameState.purchaseCount);
      dataStream.writeInt(GameState.purchaseLevel2);
      dataStream.writeInt(GameState.purchaseLevel1);
      // Both learned flags are inverted: 0 means learned and 1 means not learned.
      if (GameState.skateboardLearned)
        dataStream.writeByte(0);
      else
        dataStream.writeByte(1);
      if (GameState.returnSpellLearned)
        dataStream.writeByte(0);
      else
        dataStream.writeByte(1);
      if (ScriptEngine.getVariable(9994) == 0)
        dataStream.writeByte(1);
      else
        dataStream.writeByte(0);
      // Variables 9999 down to 9901, 99 in all, are written one byte each, and writeByte keeps
      // only the low 8 bits of each value.
      for (int i = 9999; i > 9900; i--)
        dataStream.writeByte(ScriptEngine.getVariable(i));
      uploadData = byteStream.toByteArray();
      System.out.println("upload.length:" + uploadData.length);
      dataStream.close();
      dataStream = null;
      byteStream.close();
      byteStream = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private static void loadSessionId()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("X6RMS_9", true);

      if (store.getNumRecords() < 1)
      {
        sessionId = "0000000000000000";
      }
      else
      {
        // The session id is stored in record 1 as 16 bytes; a store with no records gives the
        // default id.
        byte[] bytes = new byte[16];
        store.getRecord(1, bytes, 0);
        sessionId = new String(bytes);
      }
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private static void saveSessionId()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("X6RMS_9", true);

      byte[] bytes = sessionId.getBytes();
      // An empty store first gets record 1 made from the first byte alone, and setRecord then
      // replaces it with the full id.
      if (store.getNumRecords() < 1)
        store.addRecord(bytes, 0, 1);
      store.setRecord(1, bytes, 0, bytes.length);
      store.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
