/*
 * Keeps a checksummed offline schedule package in app-private storage and turns it into widget
 * data. sync asks for a manifest, sending the current revision in If-None-Match, and on a new
 * manifest downloads the package and hands both to activate. activate validates the package,
 * writes it under its SHA-256 name, rewrites index.json with active and previous entries and
 * prunes other package files. load, data and widget read through static caches guarded by LOCK,
 * where data validates lazily and can fall back to the previous package. value stores small JSON
 * files by key, and calendarIntent shares an .ics export.
 */
package online.ixrivan.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AtomicFile;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScheduleRepository {
  /**
   * Guards the three cached fields and the package, index and key-file writes; syncing uses the
   * class monitor instead, so a running sync never blocks readers.
   */
  private static final Object LOCK = new Object();
  /**
   * Metadata of the package whose text is in cachedRaw; cachedData is that text parsed and
   * validated, and stays null until data() succeeds.
   */
  private static JSONObject cachedMeta;
  private static String cachedRaw;
  private static JSONObject cachedData;
  /**
   * Set while a sync runs, so a second concurrent sync call returns at once instead of downloading
   * twice.
   */
  private static boolean syncing;
  private static long checkedAt;

  private static File dir(Context c){File d=new File(c.getFilesDir(), "schedule-v2"); if(!d.exists())d.mkdirs(); return d;}
  private static AtomicFile file(Context c,String n){return new AtomicFile(new File(dir(c),n));}
  private static String read(AtomicFile f)throws Exception{return new String(f.readFully(),StandardCharsets.UTF_8);}
  /**
   * finishWrite commits the new content; failWrite on any error leaves the previous file content
   * in place before the exception is rethrown.
   */
  private static void write(AtomicFile f,String s)throws Exception{
    FileOutputStream out=null;
    try{out=f.startWrite();out.write(s.getBytes(StandardCharsets.UTF_8));f.finishWrite(out);}
    catch(Exception e){if(out!=null)f.failWrite(out);throw e;}
  }
  /**
   * Masking with 255 turns a negative byte such as -1 into "ff", so the result is always 64
   * lowercase hex characters.
   */
  static String hash(String raw)throws Exception{byte[] d=MessageDigest.getInstance("SHA-256").digest(raw.getBytes(StandardCharsets.UTF_8));StringBuilder b=new StringBuilder();for(byte x:d)b.append(String.format(Locale.US,"%02x",x&255));return b.toString();}
  /**
   * Checks the manifest against the raw text first, then the package's internal references, and
   * returns the parsed package. The revision must equal the sha256, and bytes counts UTF-8 bytes,
   * so a two-byte Cyrillic letter adds 2, not 1.
   */
  static JSONObject validate(String raw,JSONObject m)throws Exception{
    if(m.getInt("format")!=2||!m.getString("sha256").matches("[a-f0-9]{64}")||!hash(raw).equals(m.getString("sha256"))||!m.getString("revision").equals(m.getString("sha256"))||raw.getBytes(StandardCharsets.UTF_8).length!=m.getInt("bytes"))throw new IOException("Invalid package checksum");
    JSONObject p=new JSONObject(raw);JSONObject c=p.getJSONObject("catalogs");
    // from and to must match the manifest exactly; all date checks here and in widget compare
    // strings lexically.
    if(p.getInt("format")!=2||!"Asia/Novosibirsk".equals(p.getString("timezone"))||!p.getString("from").equals(m.getString("from"))||!p.getString("to").equals(m.getString("to"))||p.getLong("source_revision")!=m.getLong("source_revision"))throw new IOException("Incompatible package");
    // getJSONArray throws when a catalog is missing or not an array, rejecting the package.
    for(String k:new String[]{"teachers","groups","rooms","disciplines","types"})c.getJSONArray(k);
    JSONArray l=p.getJSONArray("lessons");
    // Lesson dates must fall within from..to inclusive, and its pair number must exist as a string
    // key in bells, e.g. pair 3 needs bells["3"].
    for(int i=0;i<l.length();i++){JSONObject a=l.getJSONObject(i);if(a.getString("date").compareTo(p.getString("from"))<0||a.getString("date").compareTo(p.getString("to"))>0||!p.getJSONObject("bells").has(String.valueOf(a.getInt("pair"))))throw new IOException("Invalid lesson");
      // Catalog references are array indices: teacher 4 requires at least 5 entries in teachers.
      for(String[] r:new String[][]{{"teacher","teachers"},{"discipline","disciplines"},{"type","types"}}){int id=a.getInt(r[0]);if(id<0||id>=c.getJSONArray(r[1]).length())throw new IOException("Invalid dictionary reference");}
      for(String key:new String[]{"groups","rooms"}){JSONArray ids=a.getJSONArray(key);for(int j=0;j<ids.length();j++)if(ids.getInt(j)<0||ids.getInt(j)>=c.getJSONArray(key).length())throw new IOException("Invalid membership");}
    }
    return p;
  }
  /**
   * Returns {raw, meta} or an empty object, checking only the hash format and file length, not
   * content. A hit resets cachedData so data() revalidates, and later calls are answered from the
   * cache without disk access.
   */
  static JSONObject load(Context c)throws Exception{synchronized(LOCK){
    if(cachedMeta!=null)return new JSONObject().put("raw",cachedRaw).put("meta",cachedMeta);
    JSONObject i;try{i=new JSONObject(read(file(c,"index.json")));}catch(Exception e){return new JSONObject();}
    for(String slot:new String[]{"active","previous"}){try{
      // The length check on the base file is a cheap gate before reading; a failing active slot
      // falls through to previous.
      JSONObject m=i.getJSONObject(slot);String h=m.getString("sha256");if(!h.matches("[a-f0-9]{64}"))continue;AtomicFile f=file(c,h+".json");if(f.getBaseFile().length()!=m.getLong("bytes"))continue;
      cachedMeta=m;cachedRaw=read(f);cachedData=null;return new JSONObject().put("raw",cachedRaw).put("meta",m);
    }catch(Exception ignored){}}
    return new JSONObject();
  }}

  /**
   * meta is an out-parameter receiving the active metadata; null is returned when no package is
   * stored.
   */
  static File packageFile(Context c,JSONObject[] meta)throws Exception{
    synchronized(LOCK){load(c);if(cachedMeta==null)return null;meta[0]=cachedMeta;AtomicFile f=file(c,cachedMeta.getString("sha256")+".json");return f.getBaseFile();}
  }

  /**
   * Validation runs outside LOCK so a long parse does not block other callers.
   */
  private static JSONObject data(Context c)throws Exception{JSONObject m;String raw;synchronized(LOCK){if(cachedData!=null)return cachedData;load(c);m=cachedMeta;if(m==null)return null;raw=cachedRaw;}
    JSONObject p;try{p=validate(raw,m);}catch(Exception e){
      // Falls back only when a previous entry exists and differs from the failing one; errors
      // reading the index or the previous package propagate to the caller.
      JSONObject idx=new JSONObject(read(file(c,"index.json")));JSONObject pm=idx.optJSONObject("previous");if(pm==null||pm.optString("sha256").equals(m.optString("sha256")))return null;
      raw=read(file(c,pm.getString("sha256")+".json"));p=validate(raw,pm);m=pm;
    }
    // Another thread may have finished first; its result wins. A fallback package becomes the
    // cached one while index.json keeps pointing at the failed active package.
    synchronized(LOCK){if(cachedData!=null)return cachedData;cachedMeta=m;cachedRaw=raw;cachedData=p;return p;}
  }
  static void activate(Context c,String raw,JSONObject m)throws Exception{
    JSONObject p=validate(raw,m);synchronized(LOCK){load(c);
      // Rejects older data: with cached source_revision 7, an incoming 6 is dropped, and an
      // incoming 7 is dropped if its from sorts before the cached from.
      if(cachedMeta!=null&&(p.getLong("source_revision")<cachedMeta.getLong("source_revision")||p.getLong("source_revision")==cachedMeta.getLong("source_revision")&&p.getString("from").compareTo(cachedMeta.getString("from"))<0))return;
      if(cachedMeta!=null&&m.getString("revision").equals(cachedMeta.getString("revision")))return;
      // The package file is written before index.json, so the index never names a file that was
      // not written.
      write(file(c,m.getString("sha256")+".json"),raw);
      JSONObject index=new JSONObject().put("active",m);if(cachedMeta!=null)index.put("previous",cachedMeta);write(file(c,"index.json"),index.toString());
      // Only files named like a 64-hex package are pruned, leaving index.json and the other files
      // in this directory.
      cachedMeta=m;cachedRaw=raw;cachedData=p;Set<String> keep=new HashSet<>();keep.add(m.getString("sha256")+".json");if(index.has("previous"))keep.add(index.getJSONObject("previous").getString("sha256")+".json");File[] files=dir(c).listFiles();if(files!=null)for(File f:files)if(f.getName().matches("[a-f0-9]{64}\\.json")&&!keep.contains(f.getName()))f.delete();}
    // Called after leaving LOCK.
    AtriumTransitionReceiver.refresh(c,false);
  }
  /**
   * The key pattern keeps the file name inside the schedule directory; a non-null v is written and
   * read back, and a missing file yields an empty object.
   */
  static JSONObject value(Context c,String key,JSONObject v)throws Exception{synchronized(LOCK){if(!key.matches("[a-zA-Z0-9_-]{1,90}"))throw new IOException("Invalid storage key");if(v!=null)write(file(c,key+".json"),v.toString());try{return new JSONObject(read(file(c,key+".json")));}catch(FileNotFoundException empty){return new JSONObject();}}}

  static Intent calendarIntent(Context c,String body)throws Exception{
    // Caps the text at 8388608 characters.
    if(body==null||!body.startsWith("BEGIN:VCALENDAR")||!body.contains("END:VCALENDAR")||body.length()>8388608)throw new IOException("Invalid calendar");
    File directory=new File(c.getCacheDir(),"schedule-exports");if(!directory.exists()&&!directory.mkdirs())throw new IOException("Calendar storage unavailable");
    // Exports older than 24 hours (86400000 ms) are removed on each call.
    File[] old=directory.listFiles();if(old!=null)for(File file:old)if(file.lastModified()<System.currentTimeMillis()-86400000L)file.delete();
    File f=new File(directory,"schedule-"+UUID.randomUUID()+".ics");write(new AtomicFile(f),body);
    // The authority must match a FileProvider declared for this package, or getUriForFile throws.
    Uri u=FileProvider.getUriForFile(c,c.getPackageName()+".fileprovider",f);
    Intent i=new Intent(Intent.ACTION_SEND).setType("text/calendar").putExtra(Intent.EXTRA_STREAM,u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // ClipData carries the URI so FLAG_GRANT_READ_URI_PERMISSION applies to the receiving app.
    i.setClipData(ClipData.newRawUri("Расписание",u));return i;
  }
  static void clearIdentity(Context c){try{value(c,"pref-identity",new JSONObject().put("value",new JSONObject().put("owner","guest")));}catch(Exception ignored){}}

  /**
   * Returns null on 304, the body on 200 and throws on any other status; with redirects off a 3xx
   * fails too. Bodies over 32 MiB or taking over 20 seconds abort, checked between reads.
   */
  private static String download(String path,String revision)throws Exception{
    HttpURLConnection connection=(HttpURLConnection)new URL("https://atrium.example"+path).openConnection();connection.setConnectTimeout(6000);connection.setReadTimeout(6000);connection.setInstanceFollowRedirects(false);
    if(revision!=null)connection.setRequestProperty("If-None-Match","\""+revision+"\"");
    try{
      int status=connection.getResponseCode();if(status==304)return null;if(status!=200)throw new IOException("HTTP "+status);long deadline=SystemClock.elapsedRealtime()+20000;
      try(InputStream in=connection.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[]buffer=new byte[8192];for(int r;(r=in.read(buffer))!=-1;){if(out.size()+r>32*1024*1024||SystemClock.elapsedRealtime()>deadline)throw new IOException("Download limit");out.write(buffer,0,r);}return out.toString("UTF-8");}
    }finally{connection.disconnect();}
  }
  static void sync(Context c)throws Exception{synchronized(ScheduleRepository.class){if(syncing)return;syncing=true;}try{
    load(c);String current=null;synchronized(LOCK){if(cachedMeta!=null)current=cachedMeta.optString("revision");}
    // The package path must be a relative path with a 64-hex segment; the manifest itself becomes
    // the metadata that validate checks.
    String body=download("/api/offline/v2/manifest/",current);if(body!=null){JSONObject m=new JSONObject(body);String url=m.getString("url");if(!url.matches("/api/offline/v2/packages/[a-f0-9]{64}/"))throw new IOException("Invalid URL");
      activate(c,download(url,null),m);}
    // Reached after a new package or a 304; any exception skips recording the check.
    checked(c);
  }finally{synchronized(ScheduleRepository.class){syncing=false;}}}
  /**
   * Stores the check time as a millisecond string in the CapacitorStorage preferences.
   */
  static void checked(Context c){checkedAt=System.currentTimeMillis();c.getSharedPreferences("CapacitorStorage",Context.MODE_PRIVATE).edit().putString(AtriumScheduleCache.LAST_SYNC_KEY,String.valueOf(checkedAt)).apply();AtriumFreshnessNotifier.clear(c);}

  /**
   * Returns null when no package is loadable or any step throws.
   */
  static JSONObject widget(Context c,String selectedGroup,String selectedTeacher,String selectedRoom){
    JSONObject p;try{p=data(c);}catch(Exception e){return null;} if(p==null)return null;
    synchronized(LOCK){try{
      // An explicit group or room wins over a teacher, and any explicit selection ignores the
      // stored identity. With group "A" and a teacher both given, kind is groups and label "A".
      JSONObject identity=value(c,"pref-identity",null).optJSONObject("value");String role=selectedTeacher!=null&&!selectedTeacher.isEmpty()||selectedGroup!=null&&!selectedGroup.isEmpty()||selectedRoom!=null&&!selectedRoom.isEmpty()||identity==null?selectedTeacher:identity.optString("teacher","");String label=selectedGroup!=null&&!selectedGroup.isEmpty()?selectedGroup:selectedRoom!=null&&!selectedRoom.isEmpty()?selectedRoom:role;String kind=selectedGroup!=null&&!selectedGroup.isEmpty()?"groups":selectedRoom!=null&&!selectedRoom.isEmpty()?"rooms":"teachers";
      if(label==null||label.isEmpty())return null;JSONObject catalogs=p.getJSONObject("catalogs");JSONObject bells=p.getJSONObject("bells");
      // Matching is case-insensitive on the trimmed label; selected stays -1 when nothing matches.
      JSONArray ids=catalogs.getJSONArray(kind);int selected=-1;for(int i=0;i<ids.length();i++)if(ids.getString(i).equalsIgnoreCase(label.trim())){selected=i;break;}
      // Every matching source of a relevant teacher needs a coverage period containing today; otherwise the data counts as incomplete.
      String today=WidgetTiming.date(System.currentTimeMillis());JSONArray cov=p.getJSONArray("coverage");boolean hidden=false;JSONArray teachers=catalogs.getJSONArray("teachers");for(int iPerson=0;iPerson<teachers.length();iPerson++){String person=teachers.getString(iPerson);if("teachers".equals(kind)&&!person.equalsIgnoreCase(label))continue;JSONArray src=p.optJSONArray("sources");if(src==null)src=new JSONArray().put(new JSONObject().put("teacher",person));boolean found=false;for(int i=0;i<src.length();i++){JSONObject s=src.getJSONObject(i);if(!s.optString("teacher").equalsIgnoreCase(person))continue;boolean covered=false;for(int j=0;j<cov.length();j++){JSONObject period=cov.getJSONObject(j);if(!period.optString("teacher").equalsIgnoreCase(person))continue;if(s.has("department")&&!period.optString("department").equals(s.optString("department")))continue;if(period.optString("from").compareTo(today)<=0&&period.optString("to").compareTo(today)>=0)covered=true;}found=true;if(!covered)hidden=true;}if(!found)hidden=true;}
      JSONArray shown=new JSONArray();String display=today;
      // Lessons are collected only while today lies within the package range, and only from today
      // onward.
      if(today.compareTo(p.getString("from"))>=0&&today.compareTo(p.getString("to"))<=0){JSONArray l=p.getJSONArray("lessons");ArrayList<JSONObject> matched=new ArrayList<>();for(int i=0;i<l.length();i++){JSONObject a=l.getJSONObject(i);if("teachers".equals(kind)){if(a.getInt("teacher")!=selected)continue;}else{JSONArray lessonIds=a.getJSONArray(kind);boolean match=false;for(int j=0;j<lessonIds.length();j++)if(lessonIds.getInt(j)==selected)match=true;if(!match)continue;}if(a.getString("date").compareTo(today)>=0)matched.add(a);}
        // Orders by date, then pair number, so the lists below are chronological.
        Collections.sort(matched,(x,y)->{int d=x.optString("date").compareTo(y.optString("date"));return d==0?Integer.compare(x.optInt("pair"),y.optInt("pair")):d;});
        ArrayList<String> dates=new ArrayList<>();ArrayList<Integer> ends=new ArrayList<>();for(JSONObject a:matched){dates.add(a.getString("date"));ends.add(PairPhase.mins(bells.getJSONObject(String.valueOf(a.getInt("pair"))).optString("end")));}
        // A null from shownDate falls back to today.
        display=WidgetTiming.shownDate(today,WidgetTiming.minutes(System.currentTimeMillis()),dates,ends);if(display==null)display=today;
        // With kind groups only the selected group's ordinal counts; otherwise the highest ordinal
        // over all the lesson's groups is taken. Without type_labels the label comes from the
        // type's prefix, with ПР as the default.
        for(JSONObject a:matched){if(!display.equals(a.getString("date")))continue;JSONObject b=bells.getJSONObject(String.valueOf(a.getInt("pair")));JSONArray groups=new JSONArray();ArrayList<String> labels=new ArrayList<>();JSONArray gids=a.getJSONArray("groups");JSONObject ordinals=a.optJSONObject("teachers".equals(kind)?"teacher_ordinals":"group_ordinals");int ordinal=0;for(int g=0;g<gids.length();g++){String groupLabel=catalogs.getJSONArray("groups").getString(gids.getInt(g));groups.put(groupLabel);labels.add(groupLabel);if(ordinals!=null&&("groups".equals(kind)?gids.getInt(g)==selected:true))ordinal=Math.max(ordinal,ordinals.optInt(String.valueOf(gids.getInt(g)),0));}String teacher=catalogs.getJSONArray("teachers").getString(a.getInt("teacher"));String type=catalogs.getJSONArray("types").getString(a.getInt("type"));shown.put(new JSONObject().put("date",display).put("pair",a.getInt("pair")).put("start",b.getString("start")).put("end",b.getString("end")).put("break",b.optString("break")).put("break_end",b.optString("break_end")).put("discipline",catalogs.getJSONArray("disciplines").getString(a.getInt("discipline"))).put("type",type).put("type_label",catalogs.optJSONArray("type_labels")!=null?catalogs.getJSONArray("type_labels").optString(a.getInt("type")):(type.startsWith("Лаб")?"ЛАБ":type.startsWith("Лек")?"ЛЕК":type.startsWith("Сем")?"СЕМ":"ПР")).put("type_ordinal",ordinal).put("room",a.optString("room_label")).put("groups",groups).put("groups_label",WidgetLabels.groupsLabel(labels)).put("teacher",teacher).put("teacher_short",WidgetLabels.shortFio(teacher)));}
      }
      // Incomplete coverage marks data unavailable only when no lessons were found for the shown
      // date.
      boolean unavailable=today.compareTo(p.getString("from"))<0||today.compareTo(p.getString("to"))>0||selected<0||hidden&&shown.length()==0;
      return new JSONObject().put("today",today).put("shown_date",display).put("today_lessons",shown).put("next_lesson_date","").put("next_lesson_note","").put("room_selection",selectedRoom==null?"":selectedRoom).put("fio",role==null?"":role).put("group",selectedGroup==null?"":selectedGroup).put("teacher",role==null?"":role).put("revision",cachedMeta.optString("revision")).put("generated_at",cachedMeta.optString("published_at")).put("data_unavailable",unavailable).put("is_today",display.equals(today)).put("day_label",WidgetTiming.dayLabel(today,display)).put("type_colors",identity==null?new JSONObject():identity.optJSONObject("widget_type_colors"));
    }catch(Exception e){return null;}}
  }
}
