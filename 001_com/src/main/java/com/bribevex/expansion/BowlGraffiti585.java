/*
 * Paints four small text and planet panels and samples them as colours wrapped around a sphere.
 * colour turns latitude above .52 into a height from 0 to 1 through an arcsine, so latitude .76
 * gives asin(.5)/(π/2) ≈ .33, which maps to v ≈ .23 and image row 49. Each panel covers a
 * longitude band of its span width centred on its pole angle, with the angle difference wrapped by
 * atan2. The first panel whose pixel there is not fully transparent supplies the colour, with
 * alpha dropped.
 */
package com.bribevex.expansion;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public final class BowlGraffiti585{
	private static final BufferedImage[] PAINT=new BufferedImage[4];
	/**
	 * Scales the word outline into a 136 by 22 box at x 12, stretching as needed, then draws a
	 * dark stroke offset by 2 pixels as a shadow, the same stroke in place, and the fill on top.
	 */
	private static void letters(Graphics2D g,String word,double top,int colour){java.awt.font.GlyphVector vector=new Font("SansSerif",Font.BOLD,36).createGlyphVector(g.getFontRenderContext(),word);Shape glyph=vector.getOutline();Rectangle2D bounds=glyph.getBounds2D();AffineTransform fit=new AffineTransform();fit.translate(12,top);fit.scale(136/bounds.getWidth(),22/bounds.getHeight());fit.translate(-bounds.getX(),-bounds.getY());glyph=fit.createTransformedShape(glyph);g.setColor(new Color(0x172337));g.setStroke(new BasicStroke(4,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));g.draw(AffineTransform.getTranslateInstance(2,2).createTransformedShape(glyph));g.draw(glyph);g.setColor(new Color(colour));g.fill(glyph);}
	/**
	 * Panels are drawn once on first request and cached in PAINT; pixels outside the drawn shapes
	 * stay fully transparent, letting later panels or the fallback show through in colour.
	 */
	private static BufferedImage artwork(int index){if(PAINT[index]!=null)return PAINT[index];BufferedImage image=new BufferedImage(160,64,BufferedImage.TYPE_INT_ARGB);Graphics2D g=image.createGraphics();g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF);
		if(index==0){letters(g,"PLANET",5,0x8af4e8);letters(g,"PROGRESS",35,0xffd976);}
		if(index==1){letters(g,"SKATE",20,0x9af2e3);}
		if(index==2){letters(g,"DEEP END",5,0x9ceaff);letters(g,"SESSION",35,0xffc273);}
		// Draws a ring, covers its back half with the dark disc and planet, then redraws only the
		// ring's lower half over the planet, and adds two plus shapes at x 14 and 144.
		if(index==3){g.setColor(new Color(0xffd976));g.setStroke(new BasicStroke(5));g.drawOval(24,23,113,23);g.setColor(new Color(0x172337));g.fillOval(45,3,72,56);g.setColor(new Color(0xb995f5));g.fillOval(50,7,62,47);g.setColor(new Color(0xffd976));g.draw(new Arc2D.Double(24,23,113,23,180,180,Arc2D.OPEN));g.setColor(new Color(0xf2ffff));for(int x:new int[]{14,144}){g.fillRect(x-1,7,3,11);g.fillRect(x-5,11,11,3);}}
		g.dispose();PAINT[index]=image;return image;}
	// Samples the four artwork panels around the sphere; returns fallback where none is painted.
	public static int colour(double longitude,double latitude,int fallback){double height=Math.asin(Math.max(0,Math.min(1,(latitude-.52)/.48)))/(Math.PI/2.0);double[] pole={0,-Math.PI/2,Math.PI,Math.PI/2},span={2.1,1.2,1.85,1.05};for(int i=0;i<4;i++){double u=.5+Math.atan2(Math.sin(longitude-pole[i]),Math.cos(longitude-pole[i]))/span[i],v=(height-.17)/.72;if(u<0||u>=1||v<0||v>=1)continue;int argb=artwork(i).getRGB(Math.min(159,(int)(u*160)),Math.min(63,(int)((1-v)*64)));if((argb>>>24)!=0)return argb&0xffffff;}return fallback;}
}
