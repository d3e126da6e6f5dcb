/*
 * Declares getters and setters over strings, booleans, ints, a long, a Float, Dates, one
 * AttachedDetail reference and Realm's RealmList collections of model types. Members appear in
 * ASCII order of their names, uppercase before lowercase, so a new member keeps that order only at
 * its sorted position. Every getter takes no argument and every setter returns void.
 */
package io.realm;

import java.util.Date;
import model.AttachedDetail;
import model.ChildRecord;
import model.CollectionEntry;
import model.DetailEntry;
import model.ExtraEntry;
import model.GroupEntry;
import model.ItemEntry;
import model.JoinedEntry;
import model.LineEntry;
import model.LinkedEntry;
import model.ListedItem;
import model.MemberEntry;
import model.NestedEntry;
import model.NoteEntry;
import models.Occurrence;
import model.RelatedEntry;
import model.SubEntry;
import model.WrappedEntry;

/**
 * No member name uses a get, set or is prefix, so JavaBeans introspection finds no properties here
 * and callers must invoke each method by name.
 */
public interface k3_2 {
    /**
     * Every RealmList element type has at least one getter and one setter; ListedItem and
     * CollectionEntry each have two of both, so an implementer supplies all four.
     */
    public RealmList<MemberEntry> A2();
    public RealmList<Occurrence> A3();
    /**
     * Sixteen boolean getters and sixteen boolean setters are declared, all primitive, so none can
     * carry null.
     */
    public boolean Aa();
    /**
     * Dates use java.util.Date, which is mutable; B0, e0, j2 and x0 return it, and M0, S0, Y and
     * w8 take it.
     */
    public Date B0();
    public RealmList<DetailEntry> B4();
    /**
     * Primitive int members are the getters B6, G9, L4, k7 and l4 and the setters B8, P7, c9, h5
     * and s8.
     */
    public int B6();
    public void B8(int value);
    public RealmList<ListedItem> C();
    public void C0(RealmList<CollectionEntry> value);
    public long D1();
    public void D3(boolean value);
    public boolean D6();
    public void D9(RealmList<ChildRecord> value);
    public void E2(RealmList<GroupEntry> value);
    public RealmList<LineEntry> E4();
    public void F(RealmList<ListedItem> value);
    /**
     * Thirty String getters and thirty String setters make the largest group; String is a
     * reference type, so these signatures let null through.
     */
    public String F1();
    public void F7(boolean value);
    public void G4(boolean value);
    public void G8(String value);
    public int G9();
    public void H7(String value);
    public RealmList<SubEntry> I6();
    public void I7(boolean value);
    public String Ia();
    public void J0(String value);
    public void J1(RealmList<NoteEntry> value);
    public void K0(boolean value);
    public void L0(RealmList<WrappedEntry> value);
    public int L4();
    public String L7();
    public void M0(Date value);
    public String M4();
    public void N0(String value);
    public RealmList<ChildRecord> N5();
    public void O0(String value);
    public void O1(boolean value);
    public boolean O8();
    public void P0(String value);
    public void P7(int value);
    public boolean Q7();
    public void Q8(String value);
    public void R(RealmList<ListedItem> value);
    public boolean R0();
    public void R6(boolean value);
    public void S(String value);
    public void S0(Date value);
    public void S5(RealmList<Occurrence> value);
    public String T0();
    public RealmList<NestedEntry> T7();
    public void U(String value);
    public void U1(RealmList<ExtraEntry> value);
    public void U2(String value);
    public boolean U8();
    public RealmList<CollectionEntry> V0();
    public void V1(boolean value);
    public String V2();
    public void V9(RealmList<JoinedEntry> value);
    public String W5();
    public String X1();
    public void Y(Date value);
    public void Y3(RealmList<SubEntry> value);
    public void Y7(boolean value);
    public RealmList<GroupEntry> Z1();
    public RealmList<ExtraEntry> Z5();
    public void Z8(boolean value);
    /**
     * a() and g(String) have the same signatures in k4_2, so one class implementing both
     * interfaces satisfies both with one pair of methods.
     */
    public String a();
    public String a0();
    public RealmList<WrappedEntry> a1();
    /**
     * a2 takes and g0 returns boxed Float, the only floating-point members, and null fits that
     * type.
     */
    public void a2(Float value);
    public void a5(String value);
    public void b(String value);
    public String b0();
    public void b2(String value);
    public RealmList<RelatedEntry> b9();
    public String c();
    public void c0(String value);
    public String c6();
    public void c8(String value);
    public void c9(int value);
    public void d1(boolean value);
    public String d5();
    public void d8(String value);
    public Date e0();
    public String f();
    public String f1();
    public boolean f2();
    public void f7(boolean value);
    public void g(String value);
    public Float g0();
    public void g7(RealmList<RelatedEntry> value);
    public boolean g8();
    public void h5(int value);
    public void h6(AttachedDetail value);
    public void h7(long value);
    public void i(boolean value);
    public void i1(String value);
    public String ia();
    public Date j2();
    public boolean j6();
    public void ja(String value);
    public void k(String value);
    public String k1();
    public void k4(boolean value);
    public int k7();
    public String k8();
    public int l4();
    public void l7(String value);
    public void l8(RealmList<ItemEntry> value);
    public String la();
    public boolean m();
    public String m0();
    public void m1(RealmList<CollectionEntry> value);
    public RealmList<NoteEntry> m5();
    public void ma(String value);
    public void n4(String value);
    public RealmList<LinkedEntry> o1();
    public String o5();
    public void o6(String value);
    public AttachedDetail o8();
    public void p0(RealmList<LinkedEntry> value);
    public void p9(boolean value);
    public void q1(String value);
    public void q9(boolean value);
    public boolean r1();
    public boolean r3();
    public String r5();
    public boolean r7();
    public void s2(String value);
    public RealmList<JoinedEntry> s4();
    public void s7(String value);
    public void s8(int value);
    public String sa();
    public void t4(RealmList<DetailEntry> value);
    public String t8();
    public String u1();
    public void u4(String value);
    public boolean u6();
    public boolean u9();
    public String v0();
    public void v4(RealmList<MemberEntry> value);
    public RealmList<ItemEntry> v6();
    public String w0();
    public RealmList<CollectionEntry> w1();
    public void w5(RealmList<LineEntry> value);
    public void w8(Date value);
    public Date x0();
    public void x2(String value);
    public void x6(String value);
    public String y1();
    public boolean y7();
    public RealmList<ListedItem> z();
    public void z4(RealmList<NestedEntry> value);
    public String z8();
}
