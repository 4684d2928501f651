/*
 * Builds the dice-wager interfaces and tracks which player indices the server marks as dice hosts.
 * It adds a menu row for those players and turns a click on that row into a server command.
 * install creates the request interface (62000, with cloned offer and form widgets in scroll
 * panes) and the confirmation interface (62020) through Roulette401's begin, text, button and
 * finish calls. receive fills the shared hosts set, menu reads it to add a row typed ACTION, and
 * action matches that type to send "d55request" with the player index. Client's menu fields are
 * reached by reflection through field and set.
 */
package com.bribevex;

import com.bribevex.entity.Player;
import com.bribevex.graphics.widget.Widget;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Player 55x2 dice challenges: host list, menu option and wager interfaces. */
public final class PlayerDice403 {
    static final Set<Integer> hosts = new HashSet<>();

    static final int ACTION = 1555;

    public static void install() {
        // Returns before changing anything when a widget to be cloned is absent.
        if (Widget.interfaceCache[3415]==null
            || Widget.interfaceCache[3416]==null
            || Widget.interfaceCache[3322]==null) return;
        // Grows the cache so ids up to 62040 fit; copyOf keeps existing entries.
        if (Widget.interfaceCache.length < 66_000) Widget.interfaceCache=Arrays.copyOf(Widget.interfaceCache,66_000);
        Roulette401.decoration=62040;
        final int request=62000, requestUnderlay=62001, requestForm=62002,
            ownOffer=62003, theirOffer=62004, title=62005, rules=62006, decline=62008,
            confirm=62020,
            ownStake=62023, theirStake=62025, confirmDecline=62022, inventory=62031;
        Roulette401.begin(request);
        Roulette401.text(title,256,24,480,"55x2 DICE WAGER",2,0xFFDC86);
        Roulette401.text(rules,256,48,480,"55 pushes; above 55 challenger wins",0,0xFFFF);
        Roulette401.text(62011,130,75,220,"Your matched stake",1,0xFFFFFF);
        Roulette401.text(62012,380,75,220,"Their matched stake",1,0xFFFFFF);
        cloneWidget(3415,ownOffer,request);
        cloneWidget(3416,theirOffer,request);
        scroll(62013,ownOffer,38,94,190,174,238);
        scroll(62014,theirOffer,288,94,190,174,238);
        Roulette401.button(62007,150,280,100,24,"Accept wager",0x28734E);
        Roulette401.button(decline,266,280,100,24,"Decline wager",0x794440);
        Roulette401.finish();
        Widget form=new Widget();
        // Underlay container 62001 holds the cloned 3322 widget at (16,0); it is stored in the
        // cache but not listed as a child of either interface here.
        form.id=requestUnderlay; form.parent=requestUnderlay; form.type=0; form.width=190; form.height=261; form.totalChildren(1);
        form.child(0,requestForm,16,0); Widget.interfaceCache[requestUnderlay]=form;
        cloneWidget(3322,requestForm,requestUnderlay);
        Roulette401.begin(confirm);
        Roulette401.text(62026,256,23,480,"CONFIRM 55x2 DICE WAGER",2,0xFFDC86);
        Roulette401.text(62027,256,49,480,"Above 55: challenger wins / below 55: dealer wins / 55: push",0,0xFFFF);
        Roulette401.text(62028,130,76,220,"Your stake",1,0xFFFFFF);
        Roulette401.text(62029,380,76,220,"Their matched stake",1,0xFFFFFF);
        // Drops the last entry of Roulette401.children, so the stake text is attached only through
        // the scroll pane made next.
        Roulette401.text(ownStake,110,0,220,"",0,0xFFFFFF); Roulette401.children.remove(Roulette401.children.size()-1);
        scroll(62030,ownStake,20,98,220,140,450);
        Roulette401.text(theirStake,110,0,220,"",0,0xFFFFFF); Roulette401.children.remove(Roulette401.children.size()-1);
        scroll(inventory,theirStake,270,98,220,140,450);
        Roulette401.text(62024,256,248,480,"Winner takes BOTH stakes. Logout does not cancel a confirmed bet.",0,0xFFDC86);
        Roulette401.button(62021,150,280,100,24,"Confirm wager",0x28734E);
        Roulette401.button(confirmDecline,266,280,100,24,"Decline wager",0x794440);
        Roulette401.finish();
    }

    public static boolean receive(Client client, String text, int widgetId) {
        if (widgetId==64410 && text.startsWith("dicehosts:")) {
            hosts.clear();
            // "dicehosts:12,40,x" leaves hosts {12,40}: non-numbers are skipped, and "dicehosts:"
            // alone empties the set.
            for (String value : text.substring(10).split(",")) {
                try { hosts.add(Integer.parseInt(value)); } catch (NumberFormatException ignored) { }
            }
            return true;
        }
        return false;
    }

    public static void menu(Client client, int x, int index, Player player, int y) {
        // Skips the local player, non-hosts, and menus opened while an item or spell is selected.
        if (player==Client.localPlayer || !hosts.contains(index)
            || ((Integer)field(client,"itemSelected"))!=0
            || ((Integer)field(client,"spellSelected"))!=0) return;
        int row=(Integer)field(client,"menuActionRow");
        // Rows from 400 up are never written; the player index goes in selectedMenuActions so
        // action can send it back.
        if (row>=400) return;
        ((String[])field(client,"menuActionText"))[row]="Ask to 55x2 dice @whi@"+player.name;
        ((int[])field(client,"menuActionTypes"))[row]=ACTION;
        ((int[])field(client,"selectedMenuActions"))[row]=index;
        ((int[])field(client,"firstMenuAction"))[row]=x;
        ((int[])field(client,"secondMenuAction"))[row]=y;
        set(client,"menuActionRow",row+1);
    }

    public static boolean action(Client client, int row) {
        if (StaffItemSpawn424.action(client,row) || ShopSellAll409.click(client,row)) return true;
        if (row<0 || row>=(Integer)field(client,"menuActionRow")) return false;
        int action=((int[])field(client,"menuActionTypes"))[row];
        // Types of 2000 or more are reduced by 2000, so both 1555 and 3555 match.
        if (action>=2000) action-=2000;
        if (action!=ACTION) return false;
        client.packetSender.sendCommand("d55request "+((int[])field(client,"selectedMenuActions"))[row]);
        return true;
    }

    /**
     * Reads a declared Client field by name, even a private one, on the target; any failure
     * becomes IllegalStateException.
     */
    static Object field(Object target,String name){try{Field f=Client.class.getDeclaredField(name);f.setAccessible(true);return f.get(target);}catch(Exception e){throw new IllegalStateException(e);}}
    static void set(Object target,String name,int value){try{Field f=Client.class.getDeclaredField(name);f.setAccessible(true);f.setInt(target,value);}catch(Exception e){throw new IllegalStateException(e);}}
    /**
     * Copies every public instance field of the source widget, cloning arrays one level deep so
     * the clone's arrays can be edited without touching the source, while the elements stay
     * shared.
     */
    static Widget cloneWidget(int source,int id,int parent){Widget s=Widget.interfaceCache[source],c=new Widget();try{for(Field f:Widget.class.getFields())if(!Modifier.isStatic(f.getModifiers())){Object v=f.get(s);if(v instanceof int[])v=((int[])v).clone();else if(v instanceof String[])v=((String[])v).clone();else if(v instanceof Object[])v=((Object[])v).clone();f.set(c,v);}}catch(Exception e){throw new IllegalStateException(e);}c.id=id;c.parent=parent;Widget.interfaceCache[id]=c;return c;}
    /**
     * Wraps an existing widget in a new w by h scroll container with scroll height max, reparents
     * it there, and places the container at (x, y).
     */
    static void scroll(int id,int child,int x,int y,int w,int h,int max){Widget p=new Widget();p.id=id;p.parent=Roulette401.root;p.type=0;p.width=w;p.height=h;p.scrollMax=max;p.totalChildren(1);p.child(0,child,0,0);Widget.interfaceCache[id]=p;Widget.interfaceCache[child].parent=id;Roulette401.child(id,x,y);}
}
