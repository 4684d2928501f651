/*
 * Builds a loot chest screen and a destroy confirmation screen in the client's widget cache from
 * two bundled binary resources, then keeps them in step with text placed in those widgets. load
 * fills the shared layout arrays and sprite map that build reads to size and place each child, so
 * build calls it first and ends with sync. sync turns the mode, key, grid, value and settings
 * texts into sprites, scroll limits and display strings. verify drives sync with sample text and
 * throws AssertionError on any mismatch.
 */
package com.bribevex.expansion;

import com.bribevex.graphics.sprite.Sprite;
import com.bribevex.graphics.widget.Widget;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class NativeLoot742 {
    private NativeLoot742() {}

    public static final int ROOT = 60900;
    public static final int GRID = 60906;
    public static final int KEY_GRID = 60946;
    public static final int CONFIRM = 60947;
    public static final int SCROLL = 60948;
    public static final int MODE = 60920;
    static final int ITEM = 60941;
    static final int NOTE = 60942;
    static final int DESTROY = 60943;
    static final int YES = 60944;
    static final int NO = 60945;

    /**
     * Layout for components 0 to 46, read from layout.bin; build places children by these values.
     */
    static final int[] POS_X = new int[47];
    static final int[] POS_Y = new int[47];
    static final int[] W = new int[47];
    static final int[] H = new int[47];
    /**
     * Sprites by resource id: the art.bin entries plus the page arrows 10006 and 10007 that build
     * adds.
     */
    static final Map<Integer, Sprite> ART = new HashMap<>();
    /**
     * False until load passes every check; while false, sync does nothing and verify throws.
     */
    static boolean loaded;

static final int[] SETTING_STATES={60902,60934,60939,60940};
static final String[] SETTING_LABELS={"Loot keys","Food and potions to ground","Blood Money threshold","Bounty Hunter threshold"};
/**
 * Last raw text per settings row, so a state label is rewritten only when its row text changes.
 */
private static final String[] lastSettings=new String[4];
static DataInputStream open(String name) throws IOException { InputStream in=NativeLoot742.class.getResourceAsStream("/loot742/"+name); if(in==null) throw new IOException("Missing native loot interface "+name); return new DataInputStream(new BufferedInputStream(in)); }
/**
 * Rejects the assets unless the headers match, there are 47 layout records each carrying its own
 * index in order, 20 to 80 sprites with unique ids and sides of 1 to 512, no trailing bytes, and
 * components 1 and 5 measure 308 by 320 and 270 by 152. loaded is set only after all checks; any
 * failure surfaces as IllegalStateException.
 */
static void load(){ if(loaded) return; try(DataInputStream layout=open("layout.bin");DataInputStream artStream=open("art.bin")){ if(layout.readInt()!=0x4c373433||layout.readUnsignedShort()!=47||artStream.readInt()!=0x4c373432) throw new IOException("Invalid native loot assets"); for(int i=0;i<47;i++){ if(layout.readUnsignedShort()!=i) throw new IOException("Component order"); POS_X[i]=layout.readShort(); POS_Y[i]=layout.readShort(); W[i]=layout.readShort(); H[i]=layout.readShort(); } int count=artStream.readUnsignedShort(); if(count<20||count>80) throw new IOException("Sprite count"); for(int i=0;i<count;i++){ int id=artStream.readInt(); int width=artStream.readUnsignedShort(); int height=artStream.readUnsignedShort(); if(width<1||height<1||width>512||height>512) throw new IOException("Sprite bounds"); Sprite sprite=new Sprite(width,height); sprite.maxWidth=width; sprite.maxHeight=height; for(int p=0;p<sprite.myPixels.length;p++) sprite.myPixels[p]=artStream.readInt(); if(ART.put(id,sprite)!=null) throw new IOException("Duplicate sprite"); } if(layout.read()!=-1||artStream.read()!=-1||W[1]!=308||H[1]!=320||W[5]!=270||H[5]!=152) throw new IOException("Loot interface layout mismatch"); loaded=true; } catch(IOException e){ throw new IllegalStateException("Cannot load native OSRS loot chest",e); }}
/**
 * Throws instead of returning null, so every caller gets a sprite.
 */
static Sprite art(int id){ Sprite sprite=ART.get(id); if(sprite==null) throw new IllegalStateException("Native loot sprite "+id); return sprite; }
/**
 * A non-null tooltip makes the image clickable with action type 1; null leaves it at 0.
 */
static Widget sprite(int id,int art,int width,int height,String tooltip){ Widget w=Widget.addInterface(id); w.type=5; w.width=width; w.height=height; w.disabledSprite=w.enabledSprite=art(art); w.atActionType=tooltip==null?0:1; w.tooltip=tooltip; w.defaultText=""; return w; }
/**
 * Centred with width 0; verify requires settings state labels to keep both.
 */
static void text(int id,String value,int font,int color){ Widget.addText(id,value,Widget.fonts,font,color,true,true); Widget w=Widget.interfaceCache[id]; w.centerText=true; w.width=0; w.height=14; }
static void leftText(int id,String value,int font,int color){ text(id,value,font,color); Widget.interfaceCache[id].centerText=false; }
/**
 * Sets the max size, which paste uses as row stride and clipping bounds.
 */
static Sprite surface(int width,int height){ Sprite sprite=new Sprite(width,height); sprite.maxWidth=width; sprite.maxHeight=height; return sprite; }
// Copies src into dst at (x,y), either tiling it or scaling it to w x h; zero pixels are transparent.
static void paste(Sprite dst,Sprite src,int x,int y,int w,int h,boolean tile){ int dw=dst.maxWidth,dh=dst.maxHeight,sw=src.maxWidth,sh=src.maxHeight; for(int py=Math.max(0,y);py<Math.min(dh,y+h);py++) for(int px=Math.max(0,x);px<Math.min(dw,x+w);px++){ int sx=tile?(px-x)%sw:((px-x)*sw)/w; int sy=tile?(py-y)%sh:((py-y)*sh)/h; int c=src.myPixels[sy*sw+sx]; if(c!=0) dst.myPixels[py*dw+px]=c; } }
/**
 * Scales rather than tiles: resizing 14 wide to 28 reads source column (px*14)/28, so each source
 * column fills two.
 */
static Sprite resize(Sprite src,int w,int h){ Sprite out=surface(w,h); paste(out,src,0,0,w,h,false); return out; }
/**
 * Tiles art 297 one pixel in, then overlays corners, edge strips and trims; later pastes cover
 * earlier ones wherever their pixels are non-zero, so list order decides what shows on top.
 */
static Sprite stonePanel(int w,int h){ Sprite out=surface(w,h); paste(out,art(297),1,1,w-2,h-2,true); int[][] bits={{824,0,0,32,32},{825,w-32,0,32,32},{826,0,h-32,32,32},{827,w-32,h-32,32,32},{820,32,-13,w-64,32},{822,32,h-20,w-64,32},{821,-13,32,32,h-64},{823,w-20,32,32,h-64},{829,0,17,32,32},{830,w-32,17,32,32},{828,11,15,w-22,32}}; for(int[] bit:bits) paste(out,art(bit[0]),bit[1],bit[2],bit[3],bit[4],true); return out; }
/**
 * Stretches base+1 to height h and tiles it across the middle, then draws base and base+2 as
 * 6-pixel end caps over it; hover moves base from 1229 to 1232.
 */
static Sprite settingsRow(int w,int h,boolean hover){ int base=hover?1232:1229; Sprite out=surface(w,h); paste(out,resize(art(base+1),art(base+1).maxWidth,h),6,0,w-12,h,true); paste(out,art(base),0,0,6,h,false); paste(out,art(base+2),w-6,0,6,h,false); return out; }
static Widget root(int id){ Widget w=Widget.addInterface(id); w.width=512; w.height=334; return w; }
/**
 * Buffers (id, x, y) entries; finish sizes the parent's children once and assigns indices in add
 * order, so it must follow the last add.
 */
static final class Children { final Widget parent; final List<int[]> list=new ArrayList<>(); Children(Widget parent){this.parent=parent;} void add(int id,int x,int y){list.add(new int[]{id,x,y});} void at(int id,int pos){add(id,POS_X[pos],POS_Y[pos]);} void finish(){ parent.totalChildren(list.size()); for(int i=0;i<list.size();i++){ int[] c=list.get(i); parent.child(i,c[0],c[1],c[2]); } } }
static Widget rect(int id,int width,int height,int color,boolean fill){ Widget w=Widget.addInterface(id); w.type=3; w.width=width; w.height=height; w.textColor=color; w.filled=fill; return w; }
static void iconButton(Children kids,int id,int pos,int art,String tooltip){ sprite(id,art,W[pos],H[pos],tooltip); kids.at(id,pos); }
public static void build() {
        // Must come first: every size and position below reads the arrays load fills.
        load();
        Widget root=root(ROOT); Children rootKids=new Children(root);
        sprite(60901,10000,W[1],H[1],null); rootKids.at(60901,1);
        text(60907,"Loot keys",2,0xff981f); rootKids.add(60907,256,18);
        // Close replaces the action type 1 set by sprite with 3.
        sprite(60905,831,16,16,"Close").atActionType=3; rootKids.add(60905,POS_X[1]+W[1]-26,POS_Y[1]+10);
        text(60904,"Loot value: 0 BM / 0 BH",0,0xff981f); rootKids.add(60904,256,POS_Y[1]+30);
        // Key slots sit 40 pixels apart; sync picks art 170 or 171 for each from its text.
        for(int i=0;i<5;i++){ sprite(60910+i,170,36,36,"Select key "+(i+1)); rootKids.add(60910+i,POS_X[4]+i*40,POS_Y[4]+2); }
        Widget.addItemOnInterface(KEY_GRID,ROOT,new String[]{"Select",null,null,null,null}); Widget keys=Widget.interfaceCache[KEY_GRID]; keys.width=5; keys.height=1; keys.inventoryItemId=new int[5]; keys.inventoryAmounts=new int[5]; keys.spritePaddingX=8; keys.spritePaddingY=0; keys.allowSwapItems=false; keys.replaceItems=false; keys.usableItems=false; rootKids.add(KEY_GRID,POS_X[4]+2,POS_Y[4]+4);
        // Page arrows are arts 308 and 309 scaled to 28 by 20 under new ids; a repeated build
        // replaces these entries.
        text(60903,"Page 1/1",0,0xff981f); rootKids.add(60903,361,POS_Y[4]+1); ART.put(10006,resize(art(308),28,20)); ART.put(10007,resize(art(309),28,20)); sprite(60915,10006,28,20,"Previous page"); rootKids.add(60915,328,POS_Y[4]+18); sprite(60916,10007,28,20,"Next page"); rootKids.add(60916,366,POS_Y[4]+18);
        // The starting scrollMax of 266 is seven 38-pixel rows, the row height sync uses when it
        // recomputes the limit.
        Widget scroll=Widget.addInterface(SCROLL); scroll.width=W[5]; scroll.height=H[5]; scroll.scrollMax=266; Widget.addItemOnInterface(GRID,SCROLL,new String[]{"Take","Take-5","Take-10","Take-All",null}); Widget grid=Widget.interfaceCache[GRID]; grid.width=7; grid.height=7; grid.inventoryItemId=new int[49]; grid.inventoryAmounts=new int[49]; grid.spritePaddingX=6; grid.spritePaddingY=6; grid.allowSwapItems=false; grid.replaceItems=false; grid.usableItems=false; scroll.totalChildren(1); scroll.child(0,GRID,0,0); rootKids.at(SCROLL,5);
        text(60949,"This chest is now empty.",1,0xff981f); rootKids.add(60949,256,POS_Y[5]+H[5]/2-6); rect(60954,W[3],1,0x2e2b23,true); rootKids.at(60954,3); rect(60955,1,H[14],0x2e2b23,true); rootKids.at(60955,14); rect(60956,1,H[29],0x2e2b23,true); rootKids.at(60956,29);
        iconButton(rootKids,DESTROY,12,10001,"Destroy loot"); iconButton(rootKids,60917,27,10002,"Withdraw all to inventory"); iconButton(rootKids,60918,34,10003,"Withdraw all to bank");
        text(60957,"Withdraw as:",0,0xff981f); rootKids.add(60957,POS_X[15]+W[15]/2,POS_Y[15]+2);
        sprite(ITEM,10005,W[16],H[16],"Withdraw as item"); rootKids.at(ITEM,16); sprite(NOTE,10004,W[21],H[21],"Withdraw as note"); rootKids.at(NOTE,21);
        // MODE is registered but not attached to root; sync reads its text as the withdraw mode.
        text(60950,"Item",0,0xff981f); rootKids.add(60950,POS_X[16]+W[16]/2,POS_Y[16]+5); text(60951,"Note",0,0xff981f); rootKids.add(60951,POS_X[21]+W[21]/2,POS_Y[21]+5); text(60923,"Bank",0,0xff981f); rootKids.add(60923,304,276); text(60952,"0",0,0xff981f); rootKids.add(60952,304,288); rect(60958,24,1,0xff981f,true); rootKids.add(60958,292,301); text(60953,"0",0,0xff981f); rootKids.add(60953,304,304); text(60919,"",0,0xff981f); text(MODE,"Mode: Item",0,0xff981f); rootKids.finish();
        // The confirmation screen reuses the background art and layout positions 40, 41, 43 and
        // 44.
        Widget confirm=root(CONFIRM); Children confirmKids=new Children(confirm);
        sprite(60959,10000,W[1],H[1],null); confirmKids.at(60959,1); text(60960,"Loot keys",2,0xff981f); confirmKids.add(60960,256,18); rect(60961,306,284,0x27231f,true); confirmKids.add(60961,103,38); text(60962,"Are you SURE you want to destroy",1,0xff0000); confirmKids.add(60962,256,POS_Y[40]); text(60963,"the contents of this inventory?",1,0xff0000); confirmKids.add(60963,256,POS_Y[40]+15); text(60964,"All items will be destroyed.",1,0xff981f); confirmKids.add(60964,256,POS_Y[41]+8); text(60965,"This action cannot be undone.",1,0xff981f); confirmKids.add(60965,256,POS_Y[41]+24); sprite(YES,653,W[43],H[43],"Confirm Destroy"); confirmKids.at(YES,43); sprite(NO,653,W[44],H[44],"Cancel"); confirmKids.at(NO,44); text(60966,"Destroy",1,0xff981f); confirmKids.add(60966,POS_X[43]+W[43]/2,POS_Y[43]+16); text(60967,"Cancel",1,0xff981f); confirmKids.add(60967,POS_X[44]+W[44]/2,POS_Y[44]+16); confirmKids.finish();
        // ITEM starts selected with art 10005, as verify expects.
        sync();
    }
public static void sync() { Widget[] w=Widget.interfaceCache; if(!loaded||w==null||w.length<=60967||w[ROOT]==null||w[ITEM]==null||w[NOTE]==null) return; String mode=w[MODE].defaultText; boolean note=mode!=null&&mode.contains("Note"); w[ITEM].disabledSprite=w[ITEM].enabledSprite=art(note?10004:10005); w[NOTE].disabledSprite=w[NOTE].enabledSprite=art(note?10005:10004); for(int i=0;i<5;i++){ Widget key=w[60910+i]; String active=key.defaultText; key.disabledSprite=key.enabledSprite=art(active!=null&&active.startsWith("@yel@")?171:170); } int count=0; boolean empty=true; int[] ids=w[GRID].inventoryItemId; for(int i=0;i<ids.length;i++) if(ids[i]>0){ empty=false; count=i+1; } w[60949].defaultText=empty?"This chest is now empty.":""; w[SCROLL].scrollMax=Math.max(H[5],(count+6)/7*38); w[SCROLL].scrollPosition=Math.max(0,Math.min(w[SCROLL].scrollPosition,w[SCROLL].scrollMax-H[5])); String value=w[60904].defaultText; if(value!=null&&value.matches("[0-9]+ BM / [0-9]+ BH")&&value.length()<=39) w[60904].defaultText="Loot value: "+value; syncSettings(w); }
/**
 * Keeps the text after the first colon, or all of it if there is none; rows 2 and 3 show 0 as Off
 * and other numbers grouped, e.g. "BM threshold: 1500000" becomes "1,500,000", while text that
 * does not parse passes through.
 */
static void syncSettings(Widget[] w){ if(w[60925]==null||w[SETTING_STATES[3]]==null) return; for(int i=0;i<4;i++){ String raw=w[60925+i].defaultText; if(raw==null||raw.equals(lastSettings[i])) continue; lastSettings[i]=raw; int colon=raw.indexOf(':'); String value=colon<0?raw:raw.substring(colon+1).trim(); if(i>=2) try{ long n=Long.parseLong(value); value=n==0?"Off":String.format(Locale.US,"%,d",n); }catch(NumberFormatException ignored){} w[SETTING_STATES[i]].defaultText=value; } }

/**
 * Throws AssertionError if id is not a child of parent or sits at another offset.
 */
static void verifyChild(Widget parent,int id,int x,int y){ for(int i=0;i<parent.children.length;i++) if(parent.children[i]==id){ if(parent.childX[i]!=x||parent.childY[i]!=y) throw new AssertionError("Widget alignment "+id); return; } throw new AssertionError("Missing child "+id); }
public static void verify(){
// Flips MODE to Note and back, syncing each time, and checks by identity that the item and note
// sprites swap.
if(!loaded) throw new AssertionError("native assets"); if(ART.size()<25||W[1]!=308||H[1]!=320||W[5]!=270||H[5]!=152) throw new AssertionError("native assets"); Widget[] w=Widget.interfaceCache; if(w[GRID].inventoryItemId.length!=49||w[KEY_GRID].inventoryItemId.length!=5||w[CONFIRM]==null||w[DESTROY].atActionType!=1||w[YES].atActionType!=1||w[NO].atActionType!=1) throw new AssertionError("native widget bindings"); if(w[ITEM].disabledSprite!=art(10005)||w[NOTE].disabledSprite!=art(10004)) throw new AssertionError("selected mode"); w[MODE].defaultText="Mode: Note"; sync(); if(w[NOTE].disabledSprite!=art(10005)||w[ITEM].disabledSprite!=art(10004)) throw new AssertionError("note state"); w[MODE].defaultText="Mode: Item"; sync(); verifyChild(w[ROOT],60915,328,POS_Y[4]+18); verifyChild(w[ROOT],60916,366,POS_Y[4]+18);
for(int pageId:new int[]{60915,60916}) if(w[pageId].width!=28||w[pageId].height!=20||w[pageId].atActionType!=1) throw new AssertionError("Page control "+pageId);
// Row i of settings screen 60921 sits at y 75+41i with its label and state 10 pixels lower, e.g.
// row 2 at 157 and its texts at 167.
for(int i=0;i<4;i++){ verifyChild(w[60921],60925+i,43,75+41*i); verifyChild(w[60921],60935+i,58,85+41*i); verifyChild(w[60921],SETTING_STATES[i],389,85+41*i); if(w[60925+i].type!=5||w[60925+i].width!=426||w[60925+i].height!=34||w[60925+i].atActionType!=1) throw new AssertionError("Settings row "+i); if(w[60935+i].centerText||!w[SETTING_STATES[i]].centerText||w[SETTING_STATES[i]].width!=0) throw new AssertionError("Settings text anchors "+i); }
// The colour-coded key value passes through unparsed and the largest long gets separators; "Off"
// then stays as text because it does not parse.
w[60925].defaultText="Loot keys: @red@Disabled"; w[60927].defaultText="BM threshold: 9223372036854775807"; sync(); if(!"@red@Disabled".equals(w[SETTING_STATES[0]].defaultText)||!"9,223,372,036,854,775,807".equals(w[SETTING_STATES[2]].defaultText)) throw new AssertionError("Server settings state"); w[60925].defaultText="Loot keys: @gre@Enabled"; w[60927].defaultText="BM threshold: Off"; sync();
System.out.println("V716_LOOT_LAYOUT_AND_SERVER_STATE_PASS");
System.out.println("V715_NATIVE_LOOT742_WIDGET_PASS 47 native components, "+ART.size()+" sprite resources"); }
}
