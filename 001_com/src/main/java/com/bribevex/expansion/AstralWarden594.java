/*
 * Builds an inventory item, an NPC definition, an animated model and inventory icons from
 * classpath resources under /astral594/. ensureModel loads two models, one material byte per
 * triangle, the meteor tracks, a per-vertex light table and a neutral colour set once, and keeps
 * them in static fields. pose copies the raw model for a tick and moves vertex groups, and paint
 * recolours faces from view angles. paint changes nothing until raw is set, so ensureModel must
 * finish loading first.
 */
package com.bribevex.expansion;

import com.bribevex.Client;
import com.bribevex.cache.anim.Animation;
import com.bribevex.cache.def.ItemDefinition;
import com.bribevex.cache.def.NpcDefinition;
import com.bribevex.entity.model.Model;
import com.bribevex.graphics.sprite.Sprite;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class AstralWarden594 {

private AstralWarden594() {}

/**
 * item() answers only to ITEM; npc() returns null for any other id, and model() returns null
 * unless the definition's id equals NPC.
 */
public static final int ITEM=31295;
public static final int NPC=15408;

/**
 * raw is assigned last in ensureModel, so a non-null raw means every other asset loaded; materials
 * has one byte per triangle of model 299801.
 */
private static Model raw; private static byte[] materials; private static Meteor[] meteors;
/**
 * Number of segments in the arc-length table over path parameter 0..4; meteorRoute therefore holds
 * ROUTE_SAMPLES+1 cumulative distances.
 */
private static final int ROUTE_SAMPLES=1024;
/**
 * Each flight runs for its duration and is then followed by this many hidden ticks, so one full
 * cycle is 1530+6*16=1626 ticks.
 */
private static final int METEOR_GAP_TICKS=16;
private static final int[] METEOR_DURATIONS={240,260,230,270,250,280};
/**
 * Rows are indexed by flight number, the same index meteorFlightAt takes from METEOR_DURATIONS, so
 * both arrays need six entries; columns 0, 1 and 5 feed flightDistance and columns 2 to 4 feed
 * flightHeight.
 */
private static final double[][] METEOR_FLIGHTS={
{ .03, .80,-24,-120,-8, .04}, {.64,-.84,-114,-16,4,-.06}, {.20,.72,-72,-48,-22,-.08}, {.87,-.78,-28,-118,14,.06},
{ .46, .86,-98,-14,-12,-.03}, {.72,-.90,-45,-64,30, .07}};
/**
 * neutralColors caches the three per-face HSL arrays painted at a fixed view; each pose clones
 * them.
 */
private static double[] meteorRoute; private static int[] light; private static int[][] neutralColors;
/**
 * Cached by [90-pixel size or not][outline below zero, zero, above zero].
 */
private static ItemDefinition item; private static NpcDefinition npc; private static final Sprite[][] icons=new Sprite[2][3];

/**
 * Synchronized so that concurrent first calls load only once; on any failure raw stays null and
 * the next call tries again.
 */
public static synchronized void ensureModel() {
    if (raw!=null) return;
    try {
        // Grow the model header table so the custom model ids fit.
        Field field=Model.class.getDeclaredField("modelHeader"); field.setAccessible(true);
        Object[] headers=(Object[])field.get(null);
        // Grows the table only when it is shorter than 300000, so ids 299800 and 299801 index
        // inside it; a larger table is left alone.
        if (headers.length<300000) field.set(null,Arrays.copyOf(headers,300000));
    for (int id=299800; id<=299801; id++)
        try (InputStream in=resource(id+".dat"); ByteArrayOutputStream out=new ByteArrayOutputStream()) {
            byte[] b=new byte[8192]; for (int n; (n=in.read(b))!=-1;) out.write(b,0,n);
            Model.register(out.toByteArray(),id);
        }
    Model model=Model.getModel(299801);
    model.skin();
    try (DataInputStream in=new DataInputStream(resource("materials.bin"))) {
        // The file must begin with the model's own triangle count and must end right after one
        // byte per triangle, or loading fails.
        if (in.readInt()!=model.numTriangles) throw new IOException("material count");
        materials=new byte[model.numTriangles]; in.readFully(materials); if (in.read()!=-1) throw new IOException("material length");
    }
    model.face_alpha=new int[model.numTriangles];
    // Faces whose material byte is 8 get alpha 48, and all other faces start at 0.
    for (int i=0; i<materials.length; i++) if (materials[i]==8) model.face_alpha[i]=48;
    // readMeteors checks track faces against materials, so materials has to be loaded first.
    meteors=readMeteors(model);
    buildMeteorRoute();
    // Accumulate face normals per vertex for a fixed directional light.
    light=new int[model.numVertices]; double[] x=new double[light.length],y=x.clone(),z=x.clone();
    for (int t=0; t<model.numTriangles; t++) {
        int a=model.facePointA[t],b=model.facePointB[t],c=model.facePointC[t];
        double ux=model.vertexX[b]-model.vertexX[a],uy=model.vertexY[b]-model.vertexY[a],uz=model.vertexZ[b]-model.vertexZ[a];
        double vx=model.vertexX[c]-model.vertexX[a],vy=model.vertexY[c]-model.vertexY[a],vz=model.vertexZ[c]-model.vertexZ[a];
        double nx=uy*vz-uz*vy,ny=uz*vx-ux*vz,nz=ux*vy-uy*vx;
        for (int v:new int[]{a,b,c}) { x[v]+=nx; y[v]+=ny; z[v]+=nz; }
    }
    for (int v=0; v<light.length; v++) {
        double l=Math.sqrt(x[v]*x[v]+y[v]*y[v]+z[v]*z[v]);
        // The normalised normal is dotted with (-20,-45,-45), a vector of length about 66.7, then
        // scaled by .45, so light falls roughly between 66 and 126; a zero-length sum gets 96.
        light[v]=l<1e-6?96:(int)(96+(-20*x[v]-45*y[v]-45*z[v])/l*.45);
    }
    raw=model;
    // Painting a flagged copy with r=0, dy=0, dx=65536, my=0 and mx=65536 gives view 0 and tilt 0,
    // so p=0.9 for the cached neutral colours.
    Model neutral=new Model(false,false,false,raw); neutral.astralWarden594=true; neutral.faceHslA=new int[raw.numTriangles];
    neutral.faceHslB=new int[raw.numTriangles]; neutral.faceHslC=new int[raw.numTriangles]; paint(neutral,0,0,65536,0,65536);
    neutralColors=new int[][]{neutral.faceHslA,neutral.faceHslB,neutral.faceHslC};
    } catch (Exception e) { throw new IllegalStateException("Astral Warden assets",e); }
}

/**
 * Turns a missing resource into FileNotFoundException, so callers never receive null.
 */
private static InputStream resource(String name) throws IOException {
    InputStream in=AstralWarden594.class.getResourceAsStream("/astral594/"+name);
    if (in==null) throw new FileNotFoundException(name); return in;
}

/**
 * u and v are track-local coordinates rotated by cos and sin; depth pushes a vertex along the path
 * normal.
 */
private static final class Meteor { int surface,period,offset,firstFace,faceCount; double y,angle,rx,cos,sin,lo,hi; int[] vertices; double[] u,v,depth; }
/**
 * Checks the header value, a count of 1 to 32, every track's bounds and vertex indices, that each
 * track face has material 11 or 12, and that no bytes are left over; any failure throws an
 * IOException, which ensureModel wraps.
 */
private static Meteor[] readMeteors(Model model) throws IOException {
    try (DataInputStream in=new DataInputStream(resource("meteors599.bin"))) {
        if (in.readInt()!=0x41573539) throw new IOException("meteor header");
        int count=in.readInt(); if (count<1||count>32) throw new IOException("meteor count");
        Meteor[] result=new Meteor[count];
        for (int i=0; i<count; i++) {
            Meteor meteor=new Meteor(); meteor.surface=in.readUnsignedByte(); meteor.y=in.readFloat(); meteor.angle=in.readFloat();
            meteor.rx=in.readFloat(); meteor.cos=in.readFloat(); meteor.sin=in.readFloat(); meteor.lo=in.readFloat(); meteor.hi=in.readFloat();
            meteor.period=in.readInt(); meteor.offset=in.readInt(); meteor.firstFace=in.readInt(); meteor.faceCount=in.readInt();
            int vertices=in.readInt();
            if (meteor.surface>2||meteor.rx<=0||meteor.hi<=meteor.lo||meteor.period<=0||meteor.firstFace<0||meteor.faceCount<=0
                || meteor.firstFace+meteor.faceCount>model.numTriangles||vertices<1||vertices>model.numVertices) throw new IOException("meteor track");
            meteor.vertices=new int[vertices]; meteor.u=new double[vertices]; meteor.v=new double[vertices]; meteor.depth=new double[vertices];
            for (int j=0; j<vertices; j++) {
                meteor.vertices[j]=in.readInt(); meteor.u[j]=in.readFloat(); meteor.v[j]=in.readFloat(); meteor.depth[j]=in.readFloat();
                if (meteor.vertices[j]<0||meteor.vertices[j]>=model.numVertices) throw new IOException("meteor vertex");
            }
            for (int t=meteor.firstFace; t<meteor.firstFace+meteor.faceCount; t++) if (materials[t]!=11&&materials[t]!=12) throw new IOException("meteor face material");
            result[i]=meteor;
        }
        if (in.read()!=-1) throw new IOException("meteor length"); return result;
    }
}

private static double mix(double a,double b,double t) { return a+(b-a)*t; }
private static double smooth(double t) { t=Math.max(0,Math.min(1,t)); return t*t*(3-2*t); }
// Cumulative arc length along the path, used to map distances back to path parameters.
private static void buildMeteorRoute() {
    // Samples the path at height -48; entry i is the distance travelled after i steps of
    // 4/ROUTE_SAMPLES in parameter.
    meteorRoute=new double[ROUTE_SAMPLES+1]; double[] previous=meteorPath(0,-48);
    for (int i=1; i<=ROUTE_SAMPLES; i++) {
        double[] point=meteorPath(4.0*i/ROUTE_SAMPLES,-48); double dx=point[0]-previous[0],dy=point[1]-previous[1],dz=point[2]-previous[2];
        meteorRoute[i]=meteorRoute[i-1]+Math.sqrt(dx*dx+dy*dy+dz*dz); previous=point;
    }
}
/**
 * Wraps distance into [0,length), so negative values work, binary-searches for the last sample not
 * past it and interpolates inside that segment. If the samples are evenly spaced, half the length
 * maps to parameter 2.0.
 */
private static double meteorParameter(double distance) {
    double length=meteorRoute[ROUTE_SAMPLES]; distance-=Math.floor(distance/length)*length; int lo=0,hi=ROUTE_SAMPLES;
    while (hi-lo>1) { int mid=(lo+hi)/2; if (meteorRoute[mid]<=distance) lo=mid; else hi=mid; }
    return (lo+(distance-meteorRoute[lo])/(meteorRoute[hi]-meteorRoute[lo]))*4/ROUTE_SAMPLES;
}
/**
 * The body cross-section is an ellipse whose semi-axes change piecewise linearly with
 * t=(y+126)/116, so y=-126 gives 24 by 15. The leg is a widening ellipse with a seven-lobe ripple
 * in z and a four-lobe warp in y.
 */
private static double[] meteorCloth(boolean leg,double angle,double y) {
    double x,z; if (!leg) {
        double t=(y+126)/116; double sa=t<.2?mix(24,27,t/.2):t<.42?mix(27,17,(t-.2)/.22):mix(17,32,(t-.42)/.58);
        double sb=t<.42?mix(15,12,t/.42):mix(12,23,(t-.42)/.58); x=sa*Math.cos(angle); z=sb*Math.sin(angle);
    } else { double t=(y+130)/123; x=(29+29*t)*Math.cos(angle); z=4+(22+24*t+(1.3+2.2*t)*Math.cos(7*angle))*Math.sin(angle); y+=4*t*t*Math.cos(4*angle); }
    return new double[]{x,y,z};
}
/**
 * The parameter wraps modulo 4: [0,1) is the body from angle -π to 0, [2,3) the leg from 0 to π,
 * and [1,2) and [3,4) blend between them. x and y blend by smoothstep and z by a cubic Bezier
 * bowed by ±8. The endpoints meet at parameter 0 and 4, so the loop is closed.
 */
private static double[] meteorPath(double p,double y) {
    double t=p-4*Math.floor(p/4); if (t<1) return meteorCloth(false,-Math.PI+Math.PI*t,y);
    if (t>=2&&t<3) return meteorCloth(true,Math.PI*(t-2),y);
    boolean rightLeg=t<2; double u=t-(rightLeg?1:3), inv=1-u;
    double[] first=meteorCloth(!rightLeg,rightLeg?0:Math.PI,y), second=meteorCloth(rightLeg,rightLeg?0:-Math.PI,y);
    double bulge=rightLeg?8:-8;
    return new double[]{mix(first[0],second[0],smooth(u)),mix(first[1],second[1],smooth(u)),
        inv*inv*inv*first[2]+3*inv*inv*u*(first[2]+bulge)+3*inv*u*u*(second[2]-bulge)+u*u*u*second[2]};
}
/**
 * Returns {flight index, elapsed/duration, 1 inside the flight or 0 in the gap}. Tick 250 gives
 * {0, 1.04, 0}, and tick 300 gives 300-256=44, so {1, .17, 1}. floorMod keeps negative ticks in
 * range.
 */
private static double[] meteorFlightAt(int tick) {
    long cycle=0; for (int d:METEOR_DURATIONS) cycle+=d+METEOR_GAP_TICKS; long local=Math.floorMod(tick,cycle);
    for (int i=0; i<METEOR_DURATIONS.length; i++) {
        if (local<METEOR_DURATIONS[i]+METEOR_GAP_TICKS) return new double[]{i,(double)local/METEOR_DURATIONS[i],local<METEOR_DURATIONS[i]?1:0};
        local-=METEOR_DURATIONS[i]+METEOR_GAP_TICKS;
    }
    throw new IllegalStateException("meteor timeline");
}
/**
 * Distance equals route length times a starting fraction plus a linear rate plus a sine bulge over
 * progress p.
 */
private static double flightDistance(double[] f,double p,double route) {
    return route*(f[0]+f[1]*p+f[5]*Math.sin(Math.PI*p));
}
private static double flightHeight(double[] f,double p) {
    return mix(f[2],f[3],p)+f[4]*Math.sin(Math.PI*p);
}
/**
 * First hides every track's faces with alpha 255 and draw type -1, then moves and fades in only
 * meteors[0] during the visible part of a flight. It clones faceDrawType so raw stays unchanged.
 */
private static void moveMeteors(Model model,int tick,boolean moving) {
    model.faceDrawType=raw.faceDrawType==null?new int[model.numTriangles]:raw.faceDrawType.clone();
    for (Meteor m:meteors) for (int t=m.firstFace; t<m.firstFace+m.faceCount; t++) { model.face_alpha[t]=255; model.faceDrawType[t]=-1; }
    double[] f=meteorFlightAt(tick);
    // Visibility eases in over the first 10% of progress and out over the last 14%; p=.05 gives
    // .5, which gives alpha 128 further down.
    if (f[2]==0) return; double p=f[1], visibility=smooth(p/.10)*smooth((1-p)/.14); if (visibility<.015) return;
    double[] route=METEOR_FLIGHTS[(int)f[0]]; Meteor m=meteors[0]; double routeLength=meteorRoute[ROUTE_SAMPLES], clock=tick*.045;
    // forward and vertical are the derivatives of distance and height with respect to p, and inv
    // is their magnitude; together they rotate each vertex's offsets into the flight direction.
    double forward=routeLength*(route[1]+route[5]*Math.PI*Math.cos(Math.PI*p)), vertical=route[3]-route[2]+route[4]*Math.PI*Math.cos(Math.PI*p), inv=Math.sqrt(forward*forward+vertical*vertical);
    for (int j=0; j<m.vertices.length; j++) {
        double localX=m.u[j]*m.cos+m.v[j]*m.sin, localY=-m.u[j]*m.sin+m.v[j]*m.cos;
        // localX shifts a vertex's progress along the flight, and localY moves it across the
        // flight in the distance-height plane.
        double fuseProgress=p+localX/inv, heightInFrame=flightHeight(route,fuseProgress), distance=flightDistance(route,fuseProgress,routeLength)-localY*vertical/inv;
        double pathParameter=meteorParameter(distance); heightInFrame=Math.max(-125,Math.min(-12,heightInFrame+localY*forward/inv)); double[] pt=meteorPath(pathParameter,heightInFrame);
        // A central difference gives the tangent in the xz plane, which is turned 90 degrees to
        // push the vertex by depth; the result is then scaled by .76.
        double[] before=meteorPath(pathParameter-.0001,heightInFrame), after=meteorPath(pathParameter+.0001,heightInFrame); double tx=after[2]-before[2], tz=before[0]-after[0];
        double len=Math.sqrt(tx*tx+tz*tz); pt[0]+=m.depth[j]*tx/len; pt[2]+=m.depth[j]*tz/len;
        int v=m.vertices[j]; model.vertexX[v]=(int)Math.round(pt[0]*.76); model.vertexY[v]=(int)Math.round(pt[1]*.76); model.vertexZ[v]=(int)Math.round(pt[2]*.76);
        // attach is 0 on the body, eases to 1 across a blend segment, stays 1 on the leg and eases
        // back, so the hem sway, which matches pose's group-5 sway, acts only off the body.
        double attach=pathParameter<1?0:pathParameter<2?smooth(pathParameter-1):pathParameter<3?1:1-smooth(pathParameter-3);
        double hemWave=model.vertexX[v], hy=model.vertexY[v], hemWeight=Math.max(0,(hy+99)/94)*attach;
        model.vertexX[v]+=(int)Math.round(2.5*hemWeight*Math.sin(clock+hy*.05)); model.vertexZ[v]+=(int)Math.round(hemWeight*(1.4+Math.sin(clock*.8+hemWave*.06))*(moving?1.8:1));
    }
    // Alpha is the inverse of visibility, so fully visible faces get 0.
    int alpha=(int)Math.round(255*(1-visibility));
    for (int j=m.firstFace; j<m.firstFace+m.faceCount; j++) { model.face_alpha[j]=alpha; model.faceDrawType[j]=raw.faceDrawType==null?0:raw.faceDrawType[j]; }
}

/**
 * Uses reflection to reach a private constructor and setDefaults, then caches the result; the only
 * actions are "Drop" in the inventory and "Take" on the ground.
 */
public static ItemDefinition item() { if (item!=null) return item; try {
 Constructor<ItemDefinition> c=ItemDefinition.class.getDeclaredConstructor(); c.setAccessible(true); ItemDefinition d=c.newInstance();
 Method setDefaults=ItemDefinition.class.getDeclaredMethod("setDefaults"); setDefaults.setAccessible(true); setDefaults.invoke(d);
 d.id=ITEM; d.name="Astral Warden"; d.inventory_model=299800; d.modelZoom=1300; d.rotation_x=160; d.rotation_y=128;
 d.actions=new String[]{null,null,null,null,"Drop"}; d.groundActions=new String[]{null,null,"Take",null,null}; d.noted_item_id=-1; d.unnoted_item_id=-1; d.value=0;
 return item=d; } catch (Exception e) { throw new IllegalStateException(e); }
}

/**
 * Caches the definition; model 299801 is used both as the main model and as the additional model.
 */
public static NpcDefinition npc(int id) {
    if (id!=NPC) return null; if (npc!=null) return npc; NpcDefinition d=new NpcDefinition(); d.id=id; d.interfaceType=id;
    d.name="Astral Warden"; d.description="A keeper of galaxies, carrying a captive singularity.".getBytes(); d.modelId=new int[]{299801}; d.additionalModels=new int[]{299801};
    d.standAnim=808; d.walkAnim=819; d.turn180AnimIndex=820; d.turn90CWAnimIndex=821; d.turn90CCWAnimIndex=822;
    d.size=1; d.actions=new String[]{"Pick-up",null,null,null,null}; d.combatLevel=0; d.clickable=true; return npc=d;
}
/**
 * True when frame is a primary frame of sequence 819..822 or 824. Missing or out-of-range sequences
 * are skipped.
 */
private static boolean walking(int frame) { if (frame<0||Animation.animations==null) return false; for (int id:new int[]{819,820,821,822,824}) if (id<Animation.animations.length&&Animation.animations[id]!=null) for (int p:Animation.animations[id].primaryFrames) if (p==frame) return true; return false; }
/**
 * The pose counts as moving when either frame belongs to a walk sequence, and it is taken at
 * Client.tick.
 */
public static Model model(NpcDefinition d,int secondary,int primary,int[] interleave) {
    return d==null||d.id!=NPC?null:pose(Client.tick,walking(primary)||walking(secondary));
}

/**
 * Order matters: groups 11..19 are spun from raw positions, which overwrites earlier sway, while
 * bob and hover are added on top afterwards.
 */
public static Model pose(int tickValue,boolean moving) {
    ensureModel(); Model out=new Model(false,false,false,raw); double t=tickValue*.045; moveMeteors(out,tickValue,moving);
    for (int v:raw.vertexGroups[5]) {
        // h is 0 at y of -99 or lower and reaches 1 at y=-5, so lower vertices sway more.
        double x=out.vertexX[v],y=out.vertexY[v],h=Math.max(0,(y+99)/94);
        out.vertexX[v]+=(int)Math.round(2.5*h*Math.sin(t+y*.05));
        out.vertexZ[v]+=(int)Math.round(h*(1.4+Math.sin(t*.8+x*.06))*(moving?1.8:1));
    }
    // A slow yaw of at most .035 radians about the vertical axis.
    double turbineYaw=.035*Math.sin(t*.4);
    for (int v:raw.vertexGroups[1]) { int x=out.vertexX[v],z=out.vertexZ[v];
        out.vertexX[v]=(int)Math.round(x*Math.cos(turbineYaw)+z*Math.sin(turbineYaw)); out.vertexZ[v]=(int)Math.round(z*Math.cos(turbineYaw)-x*Math.sin(turbineYaw)); }
    // Groups 11..19 spin around a tilted axis through a fixed pivot, each at its own speed and phase.
    double rx=38,ry=-104.12,rz=-28.88, tilt=.6614378278;
    for (int group=11; group<=19; group++) {
        if (group>=raw.vertexGroups.length||raw.vertexGroups[group]==null) continue;
        double spin=t*(group>=14&&group<=16?1.65+(group-14)*.28:group>=17?2.3:1.1)+(group-11)*.15,c=Math.cos(spin),s=Math.sin(spin);
        for (int v:raw.vertexGroups[group]) { double x=raw.vertexX[v]-rx,y0=raw.vertexY[v]-ry,z0=raw.vertexZ[v]-rz, y=y0*.75+z0*tilt, z=-y0*tilt+z0*.75;
            // Each vertex is tilted into the axis frame, spun there, and tilted back around the
            // pivot.
            out.vertexX[v]=(int)Math.round(rx+x*c-y*s); out.vertexY[v]=(int)Math.round(ry+(x*s+y*c)*.75-z*tilt); out.vertexZ[v]=(int)Math.round(rz+(x*s+y*c)*tilt+z*.75); }
    }
    int bob=(int)Math.round(Math.sin(t*.75)*1.2);
    for (int group:new int[]{4,10,11,12,13,14,15,16,17,18,19}) if (group<raw.vertexGroups.length) for (int v:raw.vertexGroups[group]) out.vertexY[v]+=bob;
    // The hover swings between -6.8 and -3.2, which rounds to -7 through -3, and shifts every
    // vertex.
    int hover=(int)Math.round(-5+1.8*Math.sin(t*.60));
    for (int v=0; v<out.numVertices; v++) out.vertexY[v]+=hover;
    // The colours are cloned so that painting one pose never changes the cache.
    out.faceHslA=neutralColors[0].clone(); out.faceHslB=neutralColors[1].clone(); out.faceHslC=neutralColors[2].clone(); out.astralWarden594=true;
    // Distances are recomputed after all vertex moves.
    out.calculateDistances(); out.fits_on_single_square=true; return out;
}

/**
 * Packs a 6-bit wrapping hue, a 3-bit saturation clamped to 0..7 and a 7-bit lightness clamped to
 * 2..126. hsl(.65,.5,.25) gives 41<<10|4<<7|32 = 42528.
 */
private static int hsl(double h,double s,double lightness) { return (((int)(h*64)&63)<<10)|(Math.max(0,Math.min(7,(int)(s*8)))<<7)|Math.max(2,Math.min(126,(int)(lightness*128))); }
/**
 * Returns unchanged unless the model is flagged, raw is loaded and the triangle count matches
 * materials. r is subtracted at π/1024 per unit, and p mixes the view and tilt angles to shift the
 * patterns.
 */
public static void paint(Model out,int r,int dy,int dx,int my,int mx) {
    if (!out.astralWarden594||raw==null||out.numTriangles!=materials.length) return;
    double view=Math.atan2(my,mx)-r*Math.PI/1024, tilt=Math.atan2(dy,dx), p=Math.sin(view)*1.7+Math.cos(view)*.9+tilt*.65;
    int[] vertex=new int[out.numVertices];
    for (int i=0; i<vertex.length; i++) {
        double x=raw.vertexX[i],y=raw.vertexY[i],z=raw.vertexZ[i];
        // Three summed sines divided by 2.5, offset by .16, clamped at 0 and raised to 1.65 make
        // sparse bright spots.
        double stars=Math.pow(Math.max(0,(Math.sin(x*.10+Math.sin(y*.044)*2.2+p)+Math.sin(y*.075-z*.10-.8*p)+.5*Math.sin(x*.23+y*.12+z*.15+.5*p))/2.5+.16),1.65);
        double h=.65+.105*Math.sin(y*.042+z*.055+p)+.025*Math.sin(x*.12);
        vertex[i]=hsl(h,.68+.25*stars,.055+.29*stars);
    }
    for (int t=0; t<out.numTriangles; t++) {
        int a=out.facePointA[t],b=out.facePointB[t],c=out.facePointC[t],m=materials[t]&255,base=raw.triangleColours[t]&65535;
        // Material 1 takes the hue and saturation of vertex a and per-vertex lightness, giving a
        // single-hue gradient.
        if (m==1) { int shape=vertex[a]&65408; out.faceHslA[t]=shape|(vertex[a]&127); out.faceHslB[t]=shape|(vertex[b]&127); out.faceHslC[t]=shape|(vertex[c]&127); }
        else if (m>=9&&m<=12) { int cosmic=hsl(((base>>10)&63)/64.0+.105*Math.sin(p)+.04*Math.cos(p*.7),Math.min(.95,((base>>7)&7)/8.0+.06*Math.sin(p)),Math.max(.10,Math.min(.90,(base&127)/128.0+.035*Math.sin(p+raw.vertexY[a]*.025)))); out.faceHslA[t]=out.faceHslB[t]=out.faceHslC[t]=cosmic; }
        else if (m==2||m==5||m==6||m==7||m==8) { int color=m==6?hsl(.65,.25,.018):base; out.faceHslA[t]=out.faceHslB[t]=out.faceHslC[t]=color; }
        else { out.faceHslA[t]=Model.litHsl(base,light[a],0); out.faceHslB[t]=Model.litHsl(base,light[b],0); out.faceHslC[t]=Model.litHsl(base,light[c],0); }
    }
}

/**
 * A size of 90 selects slot 1, and any other size selects slot 0. The file must hold exactly px*px
 * ints. Every icon gets outline(1), adds a white outline when outline>0, and gets a shadow when
 * outline==0.
 */
public static Sprite icon(int px,int outline) {
    int s=px==90?1:0,o=outline<0?0:outline==0?1:2; if (icons[s][o]!=null) return icons[s][o];
    try (DataInputStream in=new DataInputStream(resource("icon"+px+".rgb"))) {
        Sprite sprite=new Sprite(px,px); for (int i=0; i<sprite.myPixels.length; i++) sprite.myPixels[i]=in.readInt();
        if (in.read()!=-1) throw new IOException("icon size"); sprite.outline(1); if (outline>0) sprite.outline(0xffffff);
        if (outline==0) sprite.shadow(0x302020); sprite.maxWidth=32; sprite.maxHeight=-1; return icons[s][o]=sprite;
    } catch (IOException e) { throw new IllegalStateException(e); }
}
}
