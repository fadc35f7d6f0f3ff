/*
 * Declares no members of its own; it only gathers nineteen generic interfaces from package sa
 * under one type, so a single implementation can be passed wherever any of them is expected.
 */
package app.collections;

import a0.i_2;

import sa.f_2;
import sa.g_2;
import sa.h_2;
import sa.j_2;
import sa.k_2;
import sa.m_2;
import sa.n_2;
import sa.p_2;
import sa.q_2;
import sa.r_2;
import sa.s_2;
import sa.t_2;
import sa.u_2;
import sa.v_2;
import sa.w_2;

/**
 * The supertypes differ only in how many leading Object parameters they take, from none on p_2 to
 * eighteen on n_2. Each list then ends with i_2, Integer and Object, and from sa.e_2 onward a
 * second Integer is added. The bare i_2 is the imported a0.i_2, which is why the interface of the
 * same simple name from sa is written out as sa.i_2.
 */
public interface MultiArityFunction extends p_2<i_2, Integer, Object>,
        q_2<Object, i_2, Integer, Object>,
        r_2<Object, Object, i_2, Integer, Object>,
        s_2<Object, Object, Object, i_2, Integer, Object>,
        t_2<Object, Object, Object, Object, i_2, Integer, Object>,
        u_2<Object, Object, Object, Object, Object, i_2, Integer, Object>,
        v_2<Object, Object, Object, Object, Object, Object, i_2, Integer, Object>,
        w_2<Object, Object, Object, Object, Object, Object, Object, i_2, Integer, Object>,
        sa.b_2<Object, Object, Object, Object, Object, Object, Object, Object, i_2, Integer, Object>,
        sa.c_2<Object, Object, Object, Object, Object, Object, Object, Object, Object, i_2, Integer, Object>,
        sa.e_2<Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, i_2, Integer, Integer, Object>,
        f_2<Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, i_2, Integer, Integer, Object>,
        g_2<Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, i_2, Integer, Integer, Object>,
        h_2<Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, i_2, Integer, Integer, Object>,
        sa.i_2<Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, i_2, Integer, Integer, Object>,
        j_2<Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, i_2, Integer, Integer, Object>,
        k_2<Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, i_2, Integer, Integer, Object>,
        m_2<Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, i_2, Integer, Integer, Object>,
        n_2<Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, Object, i_2, Integer, Integer, Object> {
}
