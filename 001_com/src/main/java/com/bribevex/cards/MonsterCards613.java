/*
 * Runs a card-collecting and card-battle screen inside a 512x334 interface whose state arrives as
 * pipe-separated text strings. `receive` parses and checks a whole message into locals, then
 * commits it at once, bumps a revision counter and calls `layout`. `layout` rebuilds the map of
 * clickable rectangles and sizes the matching child widgets for the current mode. When the engine
 * draws the art widget, its `Canvas` sprite repaints through `screen`, which draws the same
 * rectangles through `btn`, so layout must run before painting. `outgoingButton` rewrites some
 * clicks into packed pack-sale codes.
 */
package com.bribevex.cards;

import com.bribevex.Client;
import com.bribevex.graphics.sprite.Sprite;
import com.bribevex.graphics.widget.Widget;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

public final class MonsterCards613 {
	/**
	 * Interface id of the whole screen; children use ROOT+offset ids, and `install` claims the
	 * block ROOT to ROOT+99.
	 */
	public static final int ROOT = 50200;
	/**
	 * Id of the state widget; `receive` only takes strings sent to this id.
	 */
	public static final int STATE = 50201;
	/**
	 * Screen state from the last accepted message; `mode` picks the screen: 0 collection, 1 packs,
	 * 2 battle lobby, 3 guide, 4 pack reveal, 5 battle, 6 result, 7 live-battle list, 8 spectated
	 * battle.
	 */
	public static int mode, selected, finish, slot, page, packs, reveal, activeDeck;
	public static boolean multipleDecks, spectateSupported;
	public static String[][] watchRows=new String[0][];
	public static String watchLeft="", watchRight="";
	public static int watchPage, watchPages=1, watchLeftHand;
	public static boolean daily;
	/**
	 * Owned copy counts indexed by card id, where each card has four finish ids (card*4+finish).
	 */
	public static int[] owned=new int[CardCatalogue.COPIES];
	/**
	 * Thirty deck slots holding card ids, with -1 for an empty slot.
	 */
	public static int[] deck=emptyDeck();
	public static int[] lastPack=new int[0];
	public static int[] stats=new int[3];
	/**
	 * Pack-sale state: the token goes into outgoing sale codes, and the masks hold one bit per
	 * pack card (bit i is card i).
	 */
	public static int packToken, sellMask, soldMask, claimMask, sellTotal;
	public static int[] sellPrices=new int[5], collectionPrices=new int[4];
	public static boolean priceData, announcementPending;
	/**
	 * Time of the last reveal acknowledgement, used to send it at most once per second.
	 */
	private static long lastRevealAck;

	private static int[] emptyDeck() {int[] ids=new int[30];Arrays.fill(ids,-1);return ids;}
	/**
	 * Battle counters read by index: 0 and 1 knockouts, 2 and 3 deck sizes, 4 rival hand size, 5
	 * and 6 support and deploy used flags, 8 rival counter armed.
	 */
	public static int[] hand=new int[0], battleMeta=new int[9];
	public static int selectedHand;
	public static String battleStatuses="";
	public static String notice="", invite="", result="", opponent="", battleLog="";
	public static boolean myTurn;
	public static int turns, myEnergy, enemyEnergy, myActive, enemyActive, seconds;
	/**
	 * Six battle units, rows 0-2 for the player (or left side) and 3-5 for the rival; each row
	 * holds card id, HP, then shield, poison, burn, root, stun and weak values.
	 */
	public static int[][] units=new int[6][8];

	/**
	 * `receivedAt` anchors the turn countdown, `revealAt` the card flip animation, and `lastFrame`
	 * the animation repaint timer.
	 */
	private static long receivedAt, revealAt, lastFrame;
	/**
	 * `painted` starts at -1 so the first draw always differs from `revision` and paints.
	 */
	private static int revision, painted=-1;
	/**
	 * Rectangles of the buttons laid out for the current mode, keyed by offset; painting skips any
	 * offset missing here.
	 */
	private static final Map<Integer,Rectangle> buttons=new HashMap<>();
	private static final Color MUTED=new Color(0xA3B4C7), TEAL=new Color(0x6CD6C1);
	private MonsterCards613(){}

	/**
	 * Creates the widget tree once: root 50200, art widget 50202 with the self-painting `Canvas`,
	 * state widget 50201, and 86 button children for offsets 10 to 95.
	 */
	public static void install() {
		if (Widget.interfaceCache.length < 50300)
			Widget.interfaceCache=Arrays.copyOf(Widget.interfaceCache,50300);
		// Fails loudly instead of overwriting widgets another interface already placed in this id
		// range.
		for (int i=50200;i<50300;i++) if (Widget.interfaceCache[i]!=null) throw new IllegalStateException("Monster Cards widget collision: "+i);
		Widget root=Widget.addTabInterface(ROOT);
		root.width=512;root.height=334;
		Widget art=Widget.addTabInterface(50202);
		art.type=5;art.width=512;art.height=334;art.disabledSprite=art.enabledSprite=new Canvas();
		Widget.addTabInterface(STATE);
		// Root child 0 is the art; button offset n becomes child n-9, which `button` relies on
		// when it moves a child.
		root.totalChildren(87);root.child(0,50202,0,0);
		for (int offset=10;offset<=95;offset++) {
			Widget child=Widget.addTabInterface(ROOT+offset);
			child.parent=ROOT;child.type=5;child.atActionType=0;child.hoverType=-1;
			child.disabledSprite=child.enabledSprite=new Sprite(1,1);
			root.child(offset-9,ROOT+offset,0,0);
		}
		layout();
	}

	/**
	 * Parses a comma list, checking the count when `expected` is zero or more. Only an empty
	 * string with a negative count gives an empty array; an empty string with a required count
	 * splits to one empty part, which fails the count check or `parseInt`.
	 */
	private static int[] ints(String text, int expected) {
		if (text.isEmpty() && expected<0) return new int[0];
		String[] parts=text.split(",",-1);
		if (expected>=0 && parts.length!=expected) throw new IllegalArgumentException();
		int[] values=new int[parts.length];
		for (int i=0;i<parts.length;i++) values[i]=Integer.parseInt(parts[i]);
		return values;
	}

	/**
	 * Returns true for every string sent to STATE, even rejected ones, and false for other
	 * widgets. Any failed check or parse exception drops the whole message and leaves every field
	 * as it was.
	 */
	public static boolean receive(String data, int root) {
		if (root!=STATE) return false;
		if (data==null || (!data.startsWith("TCG3|") && !data.startsWith("TCG4|") && !data.startsWith("TCG5|") && !data.startsWith("TCG6|"))) return true;
		try {
			// The limit -1 keeps trailing empty fields, so the field count stays exact even when
			// the last texts are blank.
			String[] fields=data.split("\\|",-1);
			boolean spectator="TCG6".equals(fields[0]);
			boolean multiDeck=spectator || "TCG5".equals(fields[0]);
			boolean priced="TCG4".equals(fields[0]) || multiDeck || spectator;
			// The header fixes the field count: TCG3 has 17, TCG4 adds the two price fields for
			// 19, TCG5 adds the saved deck index for 20, and TCG6 adds spectator data for 21.
			if (fields.length!=(spectator?21:multiDeck?20:priced?19:17)) return true;
			int saved=multiDeck?Integer.parseInt(fields[19]):0;
			if (saved<0 || saved>4) return true;
			int nextMode=Integer.parseInt(fields[1]),nextSelected=Integer.parseInt(fields[2]),nextFinish=Integer.parseInt(fields[3]),
				nextSlot=Integer.parseInt(fields[4]),nextPage=Integer.parseInt(fields[5]),nextPacks=Integer.parseInt(fields[6]),
				nextReveal=Integer.parseInt(fields[11]);
			int[] nextOwned=ints(fields[8],CardCatalogue.COPIES),nextDeck=ints(fields[9],30),
				nextPack=ints(fields[10],-1),nextStats=ints(fields[15],3);
			// Spectator modes 7 and 8 are only allowed for TCG6. A catalogue page holds eight
			// cards, so the last page index is (cards-1)/8, and a pack is either absent or exactly
			// five cards.
			if (nextMode<0||nextMode>(spectator?8:6)||nextSelected<0||nextSelected>=CardCatalogue.ALL.length||nextFinish<0||nextFinish>3||
				nextSlot<0||nextSlot>29||nextPage<0||nextPage>(CardCatalogue.ALL.length-1)/8||
				nextPacks<0||nextReveal<0||nextReveal>4||(nextPack.length!=0&&nextPack.length!=5)) return true;
			for (int count:nextOwned) if (count<0) return true;
			for (int id:nextDeck) if (id!=-1 && !CardCatalogue.valid(id)) return true;
			for (int id:nextPack) if (!CardCatalogue.valid(id)) return true;
			int nextToken=0,nextSellMask=0,nextSoldMask=0,nextClaimMask=0,nextSellTotal=0;
			boolean nextAnnouncement=false;
			int[] nextSellPrices=new int[5],nextCollectionPrices=new int[4];
			if (priced) {
				// The trade field is token~sellMask~soldMask~claimMask~five prices~total, with an
				// optional seventh 0 or 1 announcement flag.
				String[] trade=fields[17].split("~",-1);
				if (trade.length!=6&&trade.length!=7) return true;
				if (trade.length==7) {
					if (!trade[6].equals("0")&&!trade[6].equals("1")) return true;
					nextAnnouncement=trade[6].equals("1");
				}
				nextToken=Integer.parseInt(trade[0]);nextSellMask=Integer.parseInt(trade[1]);nextSoldMask=Integer.parseInt(trade[2]);
				nextClaimMask=Integer.parseInt(trade[3]);nextSellPrices=ints(trade[4],5);nextSellTotal=Integer.parseInt(trade[5]);
				// The token is capped at 25 bits so that token<<3 stays within bits 3-27 and never
				// touches the 0x50000000 marker bits. Sold and claimed bits may not overlap, and
				// every sellable bit must also be a claimed bit.
				if (nextToken<0||nextToken>0x1ffffff||nextSellMask<0||nextSellMask>31||nextSoldMask<0||nextSoldMask>31||
					nextClaimMask<0||nextClaimMask>31||(nextSoldMask&nextClaimMask)!=0||(nextSellMask&~nextClaimMask)!=0) return true;
				// Recomputes the sell-all total from the prices of the sellable cards; for
				// example, mask 0b00101 with prices 100, 200 and 300 for cards 0-2 must give a
				// total of 400.
				long expected=0;for (int i=0;i<5;i++) {
					if (nextSellPrices[i]<0||nextSellPrices[i]>150000) return true;
					if ((nextSellMask&1<<i)!=0) expected+=nextSellPrices[i];
				}
				// A sale needs a token, and without a five-card pack every mask must be zero.
				if (nextSellTotal!=expected||(nextToken==0&&nextSellMask!=0)||
					(nextPack.length!=5&&(nextSellMask!=0||nextSoldMask!=0||nextClaimMask!=0))) return true;
				nextCollectionPrices=ints(fields[18],4);
				for (int price:nextCollectionPrices) if (price<=0||price>150000) return true;
			}
			String[] battle=null;int[][] nextUnits=null;int[] values=null,nextHand=null;int[] nextMeta=null;int nextHandIndex=0;
			// Only battle modes 5 and 8 parse the battle field: seven counters, opponent, six
			// units, log, hand, meta, statuses and the selected hand index, 19 parts in all.
			if (nextMode==5||nextMode==8) {
				battle=fields[16].split("~",-1);if (battle.length!=19) return true;
				values=new int[7];for (int i=0;i<7;i++) values[i]=Integer.parseInt(battle[i]);
				// The turn flag is 0 or 1, and both active indexes must point into a three-unit
				// side.
				if (values[0]<0||values[0]>1||values[4]<0||values[4]>2||values[5]<0||values[5]>2) return true;
				nextUnits=new int[6][8];
				for (int i=0;i<6;i++) {
					nextUnits[i]=ints(battle[8+i],8);
					// A unit must be empty (-1) or a valid non-support card, its HP cannot be
					// negative, and a real card's HP cannot exceed the card's maximum.
					if (nextUnits[i][0]!=-1&&(!CardCatalogue.valid(nextUnits[i][0])||CardCatalogue.card(nextUnits[i][0]).support)||
						nextUnits[i][1]<0||(nextUnits[i][0]>=0&&nextUnits[i][1]>CardCatalogue.card(nextUnits[i][0]).hp)) return true;
				}
			}
			// The active unit on each side must hold a card, so drawing and move buttons can read
			// its card without a null case.
			if (battle!=null&&(nextUnits[values[4]][0]<0||nextUnits[3+values[5]][0]<0)) return true;
			if (battle!=null) {
				nextHand=ints(battle[15],-1); nextMeta=ints(battle[16],9);
				if (nextHand.length>7) return true;
				for (int id:nextHand) if (!CardCatalogue.valid(id)) return true;
				for (int value:nextMeta) if (value<0) return true;
				// Clamps the selected hand card into range; index 9 with three cards becomes 2,
				// and an empty hand gives 0.
				nextHandIndex=Math.max(0,Math.min(Integer.parseInt(battle[18]),Math.max(0,nextHand.length-1)));
			}
			String[][] nextWatchRows=new String[0][];String nextWatchLeft="",nextWatchRight="";
			int nextWatchPage=0,nextWatchPages=1,nextWatchLeftHand=0;
			if (nextMode==7) {
				// The live list is page~pages followed by up to five rows separated by semicolons;
				// each row is left name, right name, a free text and a turn number from 1 to 81.
				String[] rows=fields[20].split(";",-1),head=rows[0].split("~",-1);
				if (head.length!=2||rows.length>6) return true;
				nextWatchPage=Integer.parseInt(head[0]);nextWatchPages=Integer.parseInt(head[1]);
				if (nextWatchPage<0||nextWatchPages<1||nextWatchPage>=nextWatchPages) return true;
				nextWatchRows=new String[rows.length-1][];
				for (int i=1;i<rows.length;i++) {
					nextWatchRows[i-1]=rows[i].split("~",-1);
					if (nextWatchRows[i-1].length!=4||nextWatchRows[i-1][0].isEmpty()||nextWatchRows[i-1][1].isEmpty())return true;
					int friendly=Integer.parseInt(nextWatchRows[i-1][3]);
					if (friendly<1||friendly>81) return true;
				}
			}
			if (nextMode==8) {
				String[] watch=fields[20].split("~",-1);
				// A spectator message must carry no hand. Its extra field gives both player names
				// and the left player's hidden hand size, 0 to 7; the right size comes from meta
				// index 4.
				if (watch.length!=3||nextHand.length!=0||watch[0].isEmpty()||watch[1].isEmpty()) return true;
				nextWatchLeft=watch[0];nextWatchRight=watch[1];nextWatchLeftHand=Integer.parseInt(watch[2]);
				if (nextWatchLeftHand<0||nextWatchLeftHand>7) return true;
			}
			// Restarts the flip animation and the acknowledgement throttle when the reveal screen
			// opens or the card, pack or token changes; an unchanged repeat keeps the running
			// animation.
			if (nextMode==4&&(mode!=4||nextReveal!=reveal||!Arrays.equals(lastPack,nextPack)||nextToken!=packToken)) {
				revealAt=System.currentTimeMillis();lastRevealAck=0;
			}
			// Commit point: every check above has passed, so the fields are replaced together.
			mode=nextMode;selected=nextSelected;finish=nextFinish;slot=nextSlot;page=nextPage;packs=nextPacks;reveal=nextReveal;
			daily="1".equals(fields[7]);owned=nextOwned;deck=nextDeck;lastPack=nextPack;stats=nextStats;
			notice=fields[12];invite=fields[13];result=fields[14];receivedAt=System.currentTimeMillis();
			packToken=nextToken;sellMask=nextSellMask;soldMask=nextSoldMask;claimMask=nextClaimMask;sellPrices=nextSellPrices;
			sellTotal=nextSellTotal;collectionPrices=nextCollectionPrices;priceData=priced;announcementPending=nextAnnouncement;multipleDecks=multiDeck;activeDeck=saved;
			spectateSupported=spectator;watchRows=nextWatchRows;watchPage=nextWatchPage;watchPages=nextWatchPages;
			watchLeft=nextWatchLeft;watchRight=nextWatchRight;watchLeftHand=nextWatchLeftHand;
			// Battle fields are only replaced when a battle was parsed; other modes keep the last
			// battle values.
			if (battle!=null) {
				hand=nextHand;battleMeta=nextMeta;battleStatuses=battle[17];selectedHand=nextHandIndex;
				myTurn=values[0]==1;turns=values[1];myEnergy=values[2];enemyEnergy=values[3];
				myActive=values[4];enemyActive=values[5];seconds=values[6];opponent=battle[7];units=nextUnits;battleLog=battle[14];
			}
			// Bumping the revision makes the canvas repaint on its next draw.
			revision++;layout();return true;
		} catch (RuntimeException ignored) {return true;}
	}

	/**
	 * Records the hit rectangle for painting, makes the widget clickable with a tooltip, and moves
	 * root child offset-9 to the position.
	 */
	private static void button(int offset,int x,int y,int w,int h,String tip) {
		buttons.put(offset,new Rectangle(x,y,w,h));Widget b=Widget.interfaceCache[ROOT+offset];
		b.width=w;b.height=h;b.atActionType=1;b.tooltip=tip;
		Widget r=Widget.interfaceCache[ROOT];r.childX[offset-9]=x;r.childY[offset-9]=y;
	}
	/**
	 * Maps a clicked widget id to the value to send. In spectator mode every screen button except
	 * close (14) and leave (28) gives 0. Offset 90 and the sale offsets 80-85 become
	 * 0x50000000|(token<<3)|action code, or 0 when the action is not allowed.
	 */
	public static int outgoingButton(int button) {
		if (mode==8&&button>=ROOT&&button<ROOT+100&&button!=ROOT+14&&button!=ROOT+28) return 0;
		if (button==ROOT+90) return announcementPending&&revealed(System.currentTimeMillis())&&packToken>0?
			0x50000000|(packToken<<3)|6:0;
		// Codes 0-4 sell one pack card and 5 sells all; for token 5 and card 2 the result is
		// 0x50000000|40|2 = 0x5000002A. These checks match the ones `layout` uses to disable the
		// buttons.
		if (button>=ROOT+80&&button<=ROOT+85) {int c=button-(ROOT+80);
			if (mode==4&&packToken!=0&&lastPack.length==5) {
				if (c<5&&(c>reveal||(sellMask&1<<c)==0)) return 0;
				if (c==5&&(reveal!=4||sellTotal<=0)) return 0;
				return 0x50000000|(packToken<<3)|c;
			} return 0;}
		return button;
	}
	private static void disable(int offset) { Widget.interfaceCache[ROOT+offset].atActionType=0; }
	/**
	 * Uses US grouping so 150000 prints as 150,000.
	 */
	private static String money(int value){return String.format(Locale.US,"%,d",value);}
	/**
	 * Values of a thousand or more are shown in thousands: 2000 gives 2k, 1500 gives 1.5k, and 999
	 * stays 999.
	 */
	private static String shortMoney(int value){return value>=1000
		?(value%1000==0?value/1000+"":String.format(Locale.US,"%.1f",value/1000.0))+"k":Integer.toString(value);}

	/**
	 * Rebuilds every clickable area for the current mode; `receive` calls it after each accepted
	 * message.
	 */
	private static void layout() {
		// Does nothing until `install` has created the root widget.
		if (Widget.interfaceCache==null||Widget.interfaceCache.length<=ROOT||Widget.interfaceCache[ROOT]==null) return;
		buttons.clear();
		// Starts by making all 86 buttons zero-sized and inert, so only the buttons placed below
		// for this mode can be clicked.
		for (int i=10;i<=95;i++){Widget b=Widget.interfaceCache[ROOT+i];b.width=0;b.height=0;b.atActionType=0;b.tooltip="";}
		// The close button (14) is placed in every mode; its tooltip explains the forfeit in a
		// battle and that the battle goes on when spectating.
		button(14,476,10,24,24,mode==5?"Close table and forfeit":mode==8?"Stop watching; the battle continues":"Close Monster Cards");
		// The four tab buttons are hidden during a battle or while spectating.
		if (mode!=5&&mode!=8) for(int i=0;i<4;i++)button(10+i,14+i*123,38,116,23,new String[]{"Collection","Card packs","Card battles","How to play"}[i]);
		// Saved-deck tabs 91-95: in the collection they start at x 195 with width 57 and step 60;
		// in the lobby they start at x 19 with width 91 and step 96.
		if (multipleDecks&&(mode==0||mode==2)) for(int i=0;i<5;i++)
			button(91+i,(mode==0?195:19)+i*(mode==0?57+3:91+5),65,mode==0?57:91,18,"Select saved Deck "+(i+1)+(activeDeck==i?" (active)":""));
		if (mode==0) {
			button(15,16,306,35,23,"Previous monster");
			button(16,145,306,35,23,"Next monster");
			button(17,56,306,84,23,"Next card finish");
			// Finish price buttons 86-89 form a 2x2 grid; they stay visible without price data but
			// cannot be clicked.
			for(int i=0;i<4;i++){button(86+i,16+i%2*(67+17),274+i/2*15,67+13,13,
				CardCatalogue.FINISHES[i]+": "+money(collectionPrices[i])+" Blood Money sell-back value");
				if(!priceData)disable(86+i);}
			// The eight catalogue rows show cards page*8 to page*8+7.
			for(int i=0;i<8;i++)button(40+i,195,90+i*15,300,15,"View "+CardCatalogue.ALL[page*8+i].name);
			button(33,195,214,60,22,"Previous catalogue page"); button(34,435,214,60,22,"Next catalogue page");
			button(35,268,214,154,22,"Find a card by name");
			// Offsets 50-79 are the deck slots here, in a 10x3 grid; other modes reuse offsets
			// from 50 for live-battle rows and hand cards.
			for(int i=0;i<30;i++)button(50+i,195+i%10*30,252+i/10*11,27,10,"Deck slot "+(i+1)+": "+(CardCatalogue.valid(deck[i])?CardCatalogue.card(deck[i]).name:"Empty"));
			button(18,195,287,115,23,"Use this card in selected deck slot"); button(36,316,287,62,23,"Clear selected deck slot");
			button(19,384,287,111,23,"Withdraw this card to inventory for trading");
		} else if (mode==1) {
			button(20,224,232,270,25,"Open one pack"); button(21,224,261,131,23,"Visit the card shop");
			button(22,362,261,132,23,"Withdraw one sealed pack for trading");
			button(29,224,289,270,23,"Review the last opened pack");
		} else if (mode==4) {
			// Sale buttons 80-84, one per pack card; a card can only be sold once it is revealed
			// and its bit is in the sell mask.
			for(int i=0;i<5;i++){button(80+i,224+i*54,219,48,31,
				i<=reveal&&lastPack.length==5?"Sell "+CardCatalogue.title(lastPack[i])+
				" for "+money(sellPrices[i])+" Blood Money":"Reveal this card first");
				if(i>reveal||(sellMask&1<<i)==0||packToken==0)disable(80+i);}
			button(85,224,257,270,25,"Sell all available cards from this pack for "+money(sellTotal)+
				" Blood Money; keep deck cards");
			// Sell-all needs all five cards revealed, a positive total and a token.
			if(reveal!=4||sellTotal<=0||packToken==0) disable(85);
			button(23,224,289,270,25,reveal<4?"Reveal the next card":"Finish opening pack");
		} else if (mode==2) {
			for(int i=0;i<30;i++)button(50+i,19+i%10*48,86+i/10*54,37,52,"Deck slot "+(i+1)+": "+(CardCatalogue.valid(deck[i])?CardCatalogue.title(deck[i]):"Empty"));
			// The match buttons move up eight pixels when a challenge leaves room for accept and
			// decline below.
			int y=invite.isEmpty()?270:262;
			button(24,16,y,115,26,"Practice battle - all cards kept"); button(25,139,y,115,26,"Casual player duel - no rating changes; all cards kept"); button(37,262,y,115,26,"Ranked player duel - Elo rating; all cards kept"); button(38,385,y,115,26,"View the top 50 ranked Monster Cards players");
			if(!invite.isEmpty()){button(26,16,293,spectateSupported?157:238,21,"Accept "+invite+"'s challenge");button(27,spectateSupported?180:262,293,spectateSupported?157:238,21,"Decline challenge");}
			if(spectateSupported)button(39,invite.isEmpty()?16:344,invite.isEmpty()?299:293,invite.isEmpty()?125:156,invite.isEmpty()?17:21,"Watch a live player battle");
		} else if (mode==7) {
			// One clickable row per listed battle, up to five.
			for(int i=0;i<watchRows.length;i++)button(50+i,18,88+i*38,476,34,"Watch "+watchRows[i][0]+" vs "+watchRows[i][1]);
			button(33,18,284,100,24,"Previous battle page");
			button(35,180,284,152,24,"Refresh live battles");
			button(34,394,284,100,24,"Next battle page");
			// Previous is off on the first page and next is off on the last.
			if(watchPage==0)disable(33);
			if(watchPage+1>=watchPages)disable(34);
		} else if (mode==8) {
			button(28,184,305,144,23,"Leave spectator view; the players continue their battle");
		} else if (mode==5) {
			// Move buttons 20-22 come from the active unit's card, which `receive` made sure
			// exists.
			for(int i=0;i<3;i++){var m=CardCatalogue.card(units[myActive][0]).moves[i];button(20+i,14+i*164,296,157,32,m.name+" / "+CardCatalogue.styleName(CardCatalogue.moveStyle(CardCatalogue.card(units[myActive][0]),m))+" / "+m.detail());}
			for(int i=0;i<3;i++)button(30+i,14+i*115,266,109,23,
				"Switch to "+(CardCatalogue.valid(units[i][0])?CardCatalogue.card(units[i][0]).name:"Empty reserve")+" (1 energy, ends turn)");
			for(int i=0;i<hand.length;i++)button(50+i,14+i*69,205,65,55,"Inspect "+CardCatalogue.title(hand[i]));
			// The status text is split at "; Enemy:" so the player's card tooltip shows only its
			// own effects.
			button(40,16,66,91,134,"Your active monster: "+battleStatuses.split("; Enemy:",-1)[0]);
			button(41,405,66,91,134,"Active effects: "+battleStatuses);
			button(42,14,30,480,12,battleLog);
			button(57,145,175,220,24,"Play selected hand card");
			button(28,405,266,90,23,"Forfeit this card battle");
		}
	}
	private static void label(Graphics2D g,String text,int x,int y,int size,Color color,boolean bold){
		g.setColor(color);g.setFont(new Font("SansSerif",bold?Font.BOLD:Font.PLAIN,size));g.drawString(text,x,y);
	}
	private static void btn(Graphics2D g,int offset,String text,boolean active){
		// A button the current layout did not place is not drawn, so screens can call `btn` for
		// optional buttons such as accept and decline.
		Rectangle r=buttons.get(offset);if(r==null)return;
		g.setColor(active?new Color(0x294C53):new Color(0x1A2B40));g.fillRoundRect(r.x,r.y,r.width,r.height,7,7);
		g.setColor(active?TEAL:new Color(0x4A596B));g.drawRoundRect(r.x,r.y,r.width,r.height,7,7);
		g.setColor(active?Color.WHITE:CardArt613.CREAM);g.setFont(new Font("SansSerif",Font.BOLD,10));
		while(g.getFontMetrics().stringWidth(text)>r.width-8&&g.getFont().getSize()>8)g.setFont(g.getFont().deriveFont(g.getFont().getSize()-1F));
		// Steps the bold font down one size at a time from 10 to 8 until the text fits with four
		// pixels of padding on each side, then centres it.
		CardArt613.center(g,text,r.x+r.width/2,r.y+(r.height+g.getFont().getSize())/2-2);
	}

	/**
	 * Lets other code in the package tell whether the state changed since it last looked.
	 */
	static int revisionStamp(){return revision;}
	public static BufferedImage screen(long now){return screen(now,512,334);}
	/**
	 * All drawing uses 512x334 design coordinates; the scale maps them onto any requested image
	 * size.
	 */
	public static BufferedImage screen(long now,int width,int height) {
		BufferedImage image=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);Graphics2D g=CardArt613.graphics(image);
		g.scale(width/512.0,height/334.0);
		g.setPaint(new GradientPaint(0,0,new Color(0x172C42),512,334,new Color(0x090F1C)));g.fillRect(0,0,512,334);
		g.setColor(new Color(0x58717C));g.drawRoundRect(5,5,501,323,11,11);
		label(g,"MONSTER CARDS",17,27,18,CardArt613.CREAM,true);label(g,"PLANET PROGRESS  /  FIRST EDITION",218,25,9,CardArt613.GOLD,true);
		btn(g,14,"X",false);
		// The packs tab also shows as active on the reveal screen (mode 4).
		if(mode!=5&&mode!=8){for(int i=0;i<4;i++)btn(g,10+i,new String[]{"COLLECTION","PACKS","BATTLE","HOW TO PLAY"}[i],mode==i||(mode==4&&i==1));}
		// A mode with no case here draws only the header and close button.
		switch(mode){case 0->collection(g,now);case 1->packs(g);case 2->lobby(g,now);case 3->guide(g);case 4->reveal(g,now);case 5->battle(g,now);case 6->result(g,now);case 7->watchLobby(g);case 8->watchBattle(g,now);}
		g.dispose();return image;
	}
	private static void collection(Graphics2D g,long now){
		// The shown card id joins the selected card with its finish, four ids per card.
		int id=selected*4+finish;CardCatalogue.card(id);CardArt613.card(g,id,30,72,136,190,-1,now);
		label(g,"SELL VALUE (BLOOD MONEY)",23,271,8,CardArt613.GOLD,true);String[]finishes={"BASE","HOLO","FULL ART","FA HOLO"};
		for(int i=0;i<4;i++)btn(g,86+i,finishes[i]+" "+(priceData?shortMoney(collectionPrices[i]):"--"),finish==i);
		// Without saved decks the header counts finish ids with at least one copy out of 800.
		if(multipleDecks)deckTabs(g);else{label(g,"COLLECTION",195,79,11,CardArt613.GOLD,true);int u=0;for(int n:owned)if(n>0)u++;label(g,u+" / 800 finishes",391,79,10,MUTED,false);}
		// Each row's count adds the four finishes of that card.
		for(int i=0;i<8;i++){int c=page*8+i,y=90+i*15,copies=0;for(int j=0;j<4;j++)copies+=owned[c*4+j];
			if(selected==c){g.setColor(new Color(0x2B4557));g.fillRoundRect(195,y,300,15,4,4);}
			g.setColor(copies>0?CardArt613.CREAM:MUTED);CardArt613.fit(g,CardCatalogue.ALL[c].name,201,y+12,244,10,selected==c);
			g.setFont(new Font("SansSerif",Font.PLAIN,9));g.drawString("x"+copies,463,y+12);}
		btn(g,33,"< PAGE",false);btn(g,34,"PAGE >",false);btn(g,35,"FIND CARD  /  "+(page+1)+" of 25",false);
		// Counts filled slots and monsters; support cards are the difference, shown against limits
		// of 20 and 10.
		int filled=0,monsters=0;for(int cardId:deck)if(CardCatalogue.valid(cardId)){filled++;if(!CardCatalogue.card(cardId).support)monsters++;}
		label(g,"DECK "+filled+" / 30   |   "+monsters+" / 20 M   "+(filled-monsters)+" / 10 S",195,248,9,CardArt613.GOLD,true);
		// Slot colours: teal for the selected slot, purple for support, green for a monster, dark
		// for empty.
		for(int i=0;i<30;i++){Rectangle r=buttons.get(50+i);g.setColor(slot==i?TEAL:CardCatalogue.valid(deck[i])?new Color(CardCatalogue.card(deck[i]).support?0x514568:0x294E49):new Color(0x253142));g.fillRect(r.x,r.y,r.width,r.height);g.setColor(slot==i?CardArt613.INK:CardArt613.CREAM);g.setFont(new Font("SansSerif",Font.PLAIN,8));CardArt613.center(g,""+(i+1),r.x+r.width/2,r.y+9);}
		// Add is highlighted only when at least one copy of the shown finish is owned.
		btn(g,18,"ADD TO SLOT "+(slot+1),owned[id]>0);btn(g,36,"CLEAR",false);btn(g,19,"WITHDRAW 1",false);btn(g,15,"<",false);btn(g,16,">",false);btn(g,17,"FINISH "+(finish+1)+" / 4",false);
		String help=notice.isEmpty()?"Owned: "+owned[id]+"  |  "+CardCatalogue.FINISHES[finish]+"  |  Trade via inventory":notice;
		g.setColor(MUTED);CardArt613.fit(g,help,195,323,298,9,false);
	}
	private static void packs(Graphics2D g){
		CardArt613.pack(g,38,82,152,212);label(g,"MONSTER CARD PACK",224,87,16,CardArt613.CREAM,true);
		label(g,packs+" sealed pack"+(packs==1?"":"s"),224,113,13,TEAL,true);label(g,"5 cards. Final slot: Rare+ / special finish.",224,134,10,MUTED,false);
		label(g,"Normal packs / Slots 1-4 rarity",224,153,10,CardArt613.GOLD,true);
		label(g,"Common 65%  /  Rare 28%  /  Epic 7%",224,168,10,CardArt613.CREAM,false);
		label(g,"Standard 80%  /  Holo 15%",224,184,10,MUTED,false);
		label(g,"Full art 4%  /  Full art holo 1%",224,198,10,MUTED,false);
		label(g,"Final: Rare 80% / Epic 20%",224,215,10,CardArt613.GOLD,true);
		label(g,"Finish: Holo 70% / Full art 25% / FA holo 5%",224,227,9,MUTED,false);
		btn(g,20,"OPEN ONE PACK",packs>0);btn(g,21,"VISIT SHOP",false);btn(g,22,"WITHDRAW PACK",false);btn(g,29,"REVIEW LAST PACK",false);
		g.setColor(MUTED);CardArt613.fit(g,notice.isEmpty()?"God Pack: 1 in 800. Five Epic boss full-art holos. Normal pack odds shown above.":notice,19,324,474,9,false);
	}
	/**
	 * A god pack is five cards that all have finish index 3, tier 2 and no support flag.
	 */
	private static boolean godPack(){if(lastPack.length!=5)return false;for(int id:lastPack)if(id%4!=3||CardCatalogue.card(id).tier!=2||CardCatalogue.card(id).support)return false;return true;}
	/**
	 * True once the fifth card is shown and its 450 ms flip has finished.
	 */
	public static boolean revealed(long now){return mode==4&&reveal==4&&lastPack.length==5&&now-revealAt>=450;}
	public static boolean godPackVisible(long now){return revealed(now)&&godPack();}
	/**
	 * While an announcement is pending and the pack is fully revealed, sends the ROOT+90 click at
	 * most once per second, and only when a client and packet sender exist.
	 */
	static void acknowledgeReveal(long now){if(announcementPending&&revealed(now)&&
		now-lastRevealAck>=1000&&Client.instance!=null&&Client.instance.packetSender!=null){lastRevealAck=now;
		Client.instance.packetSender.sendButtonClick(ROOT+90);}}
	/**
	 * Flip animation: t goes from 0 to 1 over 450 ms, and the width is 166*|cos(pi*t)|. The back
	 * shows while the width shrinks and the face while it grows; at t 0.25 the width is about 117,
	 * and it is 0 at the switch.
	 */
	private static void reveal(Graphics2D g,long now){if(lastPack.length!=5)return;
		int id=lastPack[reveal];double t=Math.min(1,Math.max(0,now-revealAt)/450D);int width=(int)(166*Math.abs(Math.cos(t*Math.PI)));
		if(t<.5)CardArt613.back(g,38+(166-width)/2,74,width,232);else CardArt613.card(g,id,38+(166-width)/2,74,width,232,-1,now);
		boolean god=godPackVisible(now);label(g,god?"GOD PACK!":"PACK OPENED",224,87,19,god?CardArt613.GOLD:CardArt613.CREAM,true);
		label(g,"Card "+(reveal+1)+" of 5",224,112,12,TEAL,true);
		g.setColor(CardArt613.GOLD);CardArt613.fit(g,CardCatalogue.FINISHES[id%4].toUpperCase(Locale.ROOT),224,137,268,13,true);
		// A card is sellable only after it is revealed, with its sell bit set and a token present.
		for(int i=0;i<5;i++){int x=224+i*54;boolean shown=i<=reveal,sold=(soldMask&1<<i)!=0, sellable=shown&&(sellMask&1<<i)!=0&&packToken>0;
			if(shown)CardArt613.card(g,lastPack[i],x,146,48,68,-1,now);else CardArt613.back(g,x,146,48,68);
			if(shown&&sold){g.setColor(new Color(9,15,28,155));g.fillRect(x,146,48,68);label(g,"SOLD",x+8,184,10,TEAL,true);}
			btn(g,80+i,"",sellable);g.setColor(sellable?CardArt613.CREAM:MUTED);g.setFont(new Font("SansSerif",Font.BOLD,8));
			// Label order: unrevealed, then sold, then sellable, then claimed as in deck, else
			// kept.
			CardArt613.center(g,!shown?"FLIP FIRST":sold?"SOLD":sellable?"SELL":(claimMask&1<<i)!=0?"IN DECK":"KEPT",x+24,232);
			g.setFont(new Font("SansSerif",Font.PLAIN,9));CardArt613.center(g,shown?shortMoney(sellPrices[i])+" BM":"--",x+24,245);}
		btn(g,85,packToken==0?"QUICK SELL UNAVAILABLE":reveal<4?"REVEAL ALL TO SELL ALL":
			sellTotal>0?"SELL ALL  /  "+money(sellTotal)+" BM":"NO CARDS LEFT TO SELL",
			reveal==4&&sellTotal>0&&packToken>0);
		btn(g,23,reveal<4?"REVEAL NEXT CARD":"FINISH",true);
		g.setColor(CardArt613.GOLD);g.setFont(new Font("SansSerif",Font.BOLD,10));
		CardArt613.center(g,"Value: "+money(sellPrices[reveal])+" BM",121,321);
		// Hides a god-pack notice until the last flip ends, so the result is not shown early.
		String help=notice;if(!revealed(now)&&help.contains("GOD PACK"))help="All five cards are saved. Reveal them one at a time.";
		g.setColor(MUTED);CardArt613.fit(g,help.isEmpty()?"Closing keeps unsold cards. Deck cards are protected.":help,224,326,270,9,false);
	}
	private static void deckTabs(Graphics2D g){for(int i=0;i<5;i++)btn(g,91+i,"DECK "+(i+1)+(i==activeDeck?" *":""),i==activeDeck);}
	/**
	 * With saved decks the tabs take the top line; otherwise it shows the deck rules or the
	 * pending challenge.
	 */
	private static void lobby(Graphics2D g,long now){if(multipleDecks)deckTabs(g);else label(g,invite.isEmpty()?"30 cards: 20 monsters + 10 support. Max 2 per card. No stakes.":"CHALLENGE FROM "+invite,19,79,10,invite.isEmpty()?MUTED:TEAL,true);
		for(int i=0;i<30;i++)CardArt613.card(g,deck[i],19+i%10*48,86+i/10*54,37,52,-1,now);
		label(g,multipleDecks?"Active: Deck "+(activeDeck+1)+" / 30 cards: 20 monsters + 10 support. Cards always kept.":"One starter contains a complete 30-card deck: 29 base cards + 1 holo.",19,253,10,CardArt613.GOLD,true);
		btn(g,24,"PRACTICE",true);btn(g,25,"CASUAL DUEL",false);btn(g,37,"RANKED DUEL",true);btn(g,38,"TOP 50",false);
		btn(g,26,"ACCEPT",true);btn(g,27,"DECLINE",false);
		btn(g,39,"SPECTATE",true);
		// The record line is only shown when there is no challenge, and it shrinks and moves right
		// when the spectate button takes its left corner.
		if(invite.isEmpty())label(g,"Player matches  "+stats[0]+" wins / "+stats[1]+" losses     Practice wins  "+stats[2],spectateSupported?153:19,313,spectateSupported?9:10,MUTED,false);
		g.setColor(MUTED);CardArt613.fit(g,notice.isEmpty()?"Casual and ranked duels never risk your cards, even on a forfeit.":notice,19,325,476,9,false);
	}
	private static void guide(Graphics2D g){label(g,"DRAW. DEPLOY. COUNTER. ATTACK.",22,88,17,CardArt613.CREAM,true);
		String[] text={"1  Decks contain 30 owned cards: exactly 20 monsters and 10 support.",
			"2  At most 2 copies of a card, across all finishes. First to 3 knockouts wins.",
			"3  An opening monster and 5-card hand are dealt from your shuffled deck.",
			"4  Draw 1 each turn; maximum hand 7. Excess draws are discarded.",
			"5  Gain 1 energy each turn, maximum 5. Basic attacks cost no energy.",
			"6  Deploy up to 1 reserve monster and play up to 1 support card per turn.",
			"7  Select a hand card, then Play. Monster deployment costs 1-3 energy.",
			"8  Attacking ends your turn. Switching costs 1 energy and ends your turn.",
			"9  Counters trigger automatically. Protection wards negate matching hits.",
			"10 Empty decks cause increasing fatigue. A turn lasts 90 seconds.",
			"11 After 80 turns, compare knockouts, then living monster HP.",
			multipleDecks?"12 Save up to 5 decks. Select a deck tab to use it for your next battle.":"12 Cards stay in your collection. Withdraw to use normal player trading."};
		for(int i=0;i<text.length;i++)label(g,text[i],22,111+i*16,10,i%2==0?CardArt613.CREAM:MUTED,false);label(g,"150 monsters + 50 support cards. Four cosmetic finishes for every card.",22,317,10,TEAL,true);}
	/**
	 * Lists the statuses whose value is above zero, for example "Shield 2 / Burn".
	 */
	private static String status(int[] unit){StringJoiner j=new StringJoiner(" / ");if(unit[2]>0)j.add("Shield "+unit[2]);if(unit[3]>0)j.add("Poison");if(unit[4]>0)j.add("Burn");if(unit[5]>0)j.add("Root");if(unit[6]>0)j.add("Stun");if(unit[7]>0)j.add("Weak");return j.toString();}
	/**
	 * `a` is the player's active unit and `b` the rival's, at rows myActive and 3+enemyActive;
	 * only the newest log entry fits the top line.
	 */
	private static void battle(Graphics2D g,long now){int[] a=units[myActive],b=units[3+enemyActive];var logs=battleLog.split(" / ");g.setColor(MUTED);CardArt613.fit(g,logs.length==0?"":logs[logs.length-1],16,40,480,9,false);label(g,"YOU  "+battleMeta[0]+" / 3 KOs",15,51,10,TEAL,true);g.setColor(CardArt613.GOLD);CardArt613.fit(g,opponent+"  "+battleMeta[1]+" / 3 KOs",391,51,105,10,true);
		label(g,a[1]+" / "+CardCatalogue.card(a[0]).hp+" HP",17,63,9,CardArt613.CREAM,true);label(g,b[1]+" / "+CardCatalogue.card(b[0]).hp+" HP",405,63,9,CardArt613.CREAM,true);
		CardArt613.card(g,a[0],16,66,91,127,a[1],now);CardArt613.card(g,b[0],405,66,91,127,b[1],now);
		var yourEffects=battleStatuses.split("; Enemy:",-1);g.setColor(TEAL);CardArt613.fit(g,yourEffects.length>0?yourEffects[0]:"",16,202,107,8,false);g.setColor(CardArt613.GOLD);CardArt613.fit(g,yourEffects.length>1?yourEffects[1]:"",390,202,106,8,false);
		label(g,myTurn?"YOUR TURN":"RIVAL'S TURN",124,52,14,myTurn?TEAL:CardArt613.GOLD,true);
		// The countdown subtracts whole seconds since the message arrived and stops at 0; 90
		// seconds with 12.4 s elapsed shows 78.
		int left=Math.max(0,seconds-(int)((now-receivedAt)/1000));label(g,"Energy "+myEnergy+" : "+enemyEnergy+"   /   "+left+" sec",124,69,11,CardArt613.CREAM,true);
		label(g,"Deck "+battleMeta[2]+" : "+battleMeta[3]+"   |   Rival hand "+battleMeta[4],124,84,9,MUTED,false);
		// A clipped copy keeps wrapped card text inside the 275x79 info box.
		Graphics2D card=(Graphics2D)g.create();card.clipRect(120,89,275,79);
		if(hand.length>0){var selectedCard=CardCatalogue.card(hand[selectedHand]);
			card.setColor(CardArt613.GOLD);CardArt613.fit(card,selectedCard.name,124,104,265,13,true);
			card.setColor(CardArt613.CREAM);card.setFont(new Font("SansSerif",Font.PLAIN,10));
			// Monsters show cost-1 as their deploy energy; support cards show their own energy
			// value.
			CardArt613.wrap(card,selectedCard.support?selectedCard.energy+" energy. "+selectedCard.description:selectedCard.cost-1+" energy to deploy. "+selectedCard.hp+" HP / "+selectedCard.attack+" attack. Deploy to an empty reserve slot, once per turn.",124,120,265,13);
		}else label(card,"No cards in hand. Use a monster move below.",124,118,10,MUTED,false);card.dispose();
		// Meta 5 and 6 are 0 while the support play and deploy are still free this turn.
		label(g,"Support "+(battleMeta[5]==0?"ready":"used")+" / Deploy "+(battleMeta[6]==0?"ready":"used")+(battleMeta[8]==1?" / Rival counter armed":""),124,166,9,MUTED,false);
		btn(g,57,"PLAY SELECTED CARD",myTurn&&hand.length>0);
		// Hand tiles reuse offsets 50 onward, with the selected card framed in gold.
		for(int i=0;i<hand.length;i++){Rectangle r=buttons.get(50+i);var c=CardCatalogue.card(hand[i]);g.setColor(selectedHand==i?new Color(0x345966):new Color(0x1B2D42));g.fillRoundRect(r.x,r.y,r.width,r.height,6,6);g.setColor(selectedHand==i?CardArt613.GOLD:new Color(0x566477));g.drawRoundRect(r.x,r.y,r.width,r.height,6,6);CardArt613.monster(g,c.index,r.x+2,r.y+2,32,30);label(g,(c.support?c.energy:c.cost-1)+" E",r.x+38,r.y+17,9,CardArt613.CREAM,true);g.setColor(CardArt613.CREAM);CardArt613.fit(g,c.name,r.x+3,r.y+43,r.width-6,8,false);label(g,c.support?c.kind:"Monster",r.x+3,r.y+53,8,MUTED,false);}
		for(int i=0;i<3;i++)btn(g,30+i,CardCatalogue.valid(units[i][0])?"#"+(i+1)+" "+units[i][1]+" HP":"Empty reserve",i==myActive);
		btn(g,28,"FORFEIT",false);
		// A move is highlighted only on the player's turn and when energy covers its cost.
		for(int i=0;i<3;i++){var m=CardCatalogue.card(a[0]).moves[i];Rectangle r=buttons.get(20+i);btn(g,20+i,"",myTurn&&myEnergy>=m.energy);g.setColor(myTurn&&myEnergy>=m.energy?CardArt613.CREAM:MUTED);CardArt613.fit(g,m.name,r.x+6,r.y+13,r.width-12,10,true);g.setFont(new Font("SansSerif",Font.PLAIN,9));g.drawString(m.energy+" E / "+CardCatalogue.styleName(CardCatalogue.moveStyle(CardCatalogue.card(a[0]),m))+" / "+m.damage+" dmg",r.x+6,r.y+26);}}

	private static void watchLobby(Graphics2D g){
		label(g,"LIVE PLAYER BATTLES",19,79,12,CardArt613.GOLD,true);
		label(g,"Page "+(watchPage+1)+" / "+watchPages,403,79,10,MUTED,false);
		if(watchRows.length==0){
			label(g,"No player battles are running right now.",85,157,15,CardArt613.CREAM,true);
			label(g,"Use Refresh when a casual or ranked match starts.",87,184,11,MUTED,false);
		}
		for(int i=0;i<watchRows.length;i++){String[]row=watchRows[i];btn(g,50+i,"",false);
			g.setColor(CardArt613.CREAM);CardArt613.fit(g,row[0]+"  vs  "+row[1],28,110+i*38,330,12,true);
			label(g,row[2]+" / Turn "+row[3],365,110+i*38,10,TEAL,true);}
		btn(g,33,"< PREVIOUS",watchPage>0);btn(g,35,"REFRESH",true);btn(g,34,"NEXT >",watchPage+1<watchPages);
		g.setColor(MUTED);CardArt613.fit(g,notice,19,324,475,9,false);
	}
	private static void watchBattle(Graphics2D g,long now){
		label(g,"SPECTATING",19,49,10,CardArt613.GOLD,true);
		// Same countdown as the battle screen, from the time the message arrived.
		int left=Math.max(0,seconds-(int)((now-receivedAt)/1000));
		g.setColor(myTurn?TEAL:CardArt613.GOLD);
		// While spectating, the turn flag true means the left player's turn.
		CardArt613.fit(g,(myTurn?watchLeft:watchRight)+"'s turn  /  "+left+" sec",137,49,356,12,true);
		String[]names={watchLeft,watchRight};int[]actives={myActive,enemyActive};int[]energy={myEnergy,enemyEnergy};
		// The left hand size comes from the spectator field; the right one from meta index 4.
		int[]hands={watchLeftHand,battleMeta[4]};
		for(int side=0;side<2;side++){int x=19+side*254;
			g.setColor(side==0?TEAL:CardArt613.GOLD);CardArt613.fit(g,names[side],x,73,225,14,true);
			label(g,battleMeta[side]+" / 3 KOs  |  Energy "+energy[side]+"  |  Deck "+battleMeta[2+side],x,89,9,CardArt613.CREAM,true);
			int reserve=0;
			// The active unit is drawn large at the side's x; the reserves follow at x+102 and
			// x+163.
			for(int slot=0;slot<3;slot++){int[]u=units[side*3+slot];boolean act=slot==actives[side];
				int drawX=act?x:x+102+reserve++*61,drawY=act?107:126,w=act?91:54,h=act?127:76;
				if(CardCatalogue.valid(u[0]))CardArt613.card(g,u[0],drawX,drawY,w,h,u[1],now);
				else{g.setColor(new Color(0x1A2A3B));g.fillRoundRect(drawX,drawY,w,h,5,5);g.setColor(new Color(0x536273));g.drawRoundRect(drawX,drawY,w,h,5,5);
					label(g,"EMPTY",drawX+10,drawY+h/2,8,MUTED,false);}
				label(g,act?"ACTIVE":"RESERVE",drawX,drawY-5,8,act?TEAL:MUTED,true);
				if(CardCatalogue.valid(u[0])){label(g,u[1]+" / "+CardCatalogue.card(u[0]).hp+" HP",drawX,drawY+h+12,8,CardArt613.CREAM,true);
					g.setColor(MUTED);CardArt613.fit(g,status(u),drawX,drawY+h+23,w,7,false);}
			}
			label(g,"Hand: "+hands[side]+" cards (hidden)",x+102,234,9,MUTED,false);
		}
		// Shows the last three log entries, the newest one in brighter text.
		var logs=battleLog.split(" / ");g.setColor(new Color(0x142335));g.fillRoundRect(15,263,481,38,6,6);
		for(int i=Math.max(0,logs.length-3);i<logs.length;i++){g.setColor(i==logs.length-1?CardArt613.CREAM:MUTED);
			CardArt613.fit(g,logs[i],23,274+(i-Math.max(0,logs.length-3))*11,466,9,false);}
		label(g,"Turn "+turns,20,321,10,MUTED,false);btn(g,28,"LEAVE SPECTATE",false);
	}
	private static void result(Graphics2D g,long now){label(g,result,184,101,26,"VICTORY".equals(result)?TEAL:CardArt613.GOLD,true);for(int i=0;i<3;i++)CardArt613.card(g,deck[Math.min(29,i*3)],82+i*122,119,105,147,-1,now);label(g,"Your cards stay in your collection.",144,290,12,CardArt613.CREAM,true);g.setColor(MUTED);CardArt613.fit(g,notice,27,313,460,11,false);}

	/**
	 * Sprite whose pixels are repainted from `screen` whenever the engine draws it.
	 */
	private static final class Canvas extends Sprite {
		Canvas(){super(512,334);}
		// Repaints when the state changed or at most every 65 ms for animations.
		private void update(){long now=System.currentTimeMillis();if(painted!=revision||now-lastFrame>=65){
			// Renders a fresh full-size frame into this sprite's pixel array, row width 512.
			MonsterCards613.screen(now).getRGB(0,0,512,334,myPixels,0,512);
			// `getRGB` returns ARGB with the alpha byte set; the mask leaves only the 24 colour
			// bits in each pixel.
			for(int i=0;i<myPixels.length;i++)myPixels[i]&=0xffffff;
			// The reveal acknowledgement is checked here, so it only runs while the canvas is
			// being drawn.
			painted=revision;lastFrame=now;acknowledgeReveal(now);}}
		/**
		 * Every draw overload updates first, so any path the engine uses shows current state.
		 */
		@Override public void drawSprite(int x,int y){update();super.drawSprite(x,y);}
		@Override public void drawSprite(int x,int y,int opacity){update();super.drawSprite(x,y,opacity);}
		@Override public void drawAdvancedSprite(int x,int y){update();super.drawAdvancedSprite(x,y);}
		@Override public void drawAdvancedSprite(int x,int y,int opacity){update();super.drawAdvancedSprite(x,y,opacity);}
		@Override public void drawSprite1(int x,int y){update();super.drawSprite1(x,y);}
		@Override public void drawSprite1(int x,int y,int opacity){update();super.drawSprite1(x,y,opacity);}
	}
}
