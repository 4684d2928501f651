/*
 * Creates root 56320 with a filled panel, eleven text widgets and two item slots. It then lays out
 * fourteen children from three parallel arrays in which index i holds the ID, the x and the y.
 */
package com.bribevex.graphics.widget;

/** Builds the 56320 interface only when it is not already present. */
public final class HighRiskInterfacePatch {
	public static void apply() {
		if (Widget.interfaceCache[56320] != null) return;
		Widget root=Widget.addInterface(56320);
		Widget panel=Widget.addInterface(56342);
		panel.type=3; panel.width=488; panel.height=306; panel.filled=true; panel.textColor=0x181818; panel.opacity=0;
		int[] cyan={56340,56321,56322,56323,56326,56327,56332,56333,56341,56324,56325};
		// 56340 gets font 2 in red, other IDs below 56328 get font 1, and the rest get font 0.
		// Only 56332 and 56333 are left-aligned.
		for(int id:cyan)Widget.addText(id,"",Widget.fonts,id==56340?2:id<56328?1:0,id==56340?0xFF4040:16777215,id==56332||id==56333?false:true);
		// Texts 56321 to 56325 become 120×20 clickable rows with the tooltip "Select".
		for(int id=56321;id<=56325;id++){Widget row=Widget.interfaceCache[id];row.atActionType=1;row.tooltip="Select";row.width=120;row.height=20;}
		Widget.addItemOnInterface(56330,56320,new String[0]); Widget.addItemOnInterface(56331,56320,new String[0]);
		for(int id=56330;id<=56331;id++){Widget icon=Widget.interfaceCache[id];icon.width=7;icon.height=4;icon.spritePaddingX=4;icon.spritePaddingY=4;}
		int[] child={56342,56340,56321,56322,56323,56326,56327,56330,56331,56332,56333,56341,56324,56325};
		int[] x={12,256,116,256,396,132,380,22,270,55,303,256,176,336};
		int[] y={14,24,51,51,51,82,82,103,103,103,103,268,291,291};
		// The child count comes from the length of the ID array, so the x and y arrays must keep
		// the same length and order.
		root.totalChildren(child.length); for(int i=0;i<child.length;i++)root.child(i,child[i],x[i],y[i]);
	}
}
