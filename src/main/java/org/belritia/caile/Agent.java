/*
 * Keeps one Agent per role string in a process-wide cache, so forRole returns the same instance
 * for equal roles and creates it on first request. Equality and hashing go by role alone.
 */
package org.belritia.caile;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;

/**
 * An agent, identified by its role.
 */
public class Agent {
	/**
	 * The cache has no size limit or expiry, so each role requested stays cached while the class
	 * is loaded.
	 */
	private static final LoadingCache<String, Agent> agents =
		CacheBuilder.newBuilder().build(new CacheLoader<String, Agent>() {
			@Override
			public Agent load(String role) {
				return new Agent(role);
			}
	});
	
	/** The human-friendly name of this agent role, disambiguates this agent. */
	private final String role;
	
	private Agent(String role) {
		// An empty role fails here, inside the cache loader, so forRole callers see it wrapped by
		// the cache.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(role));
		this.role = role;
	}
	
	/** Static factory returning one cached instance per role. */
	public static Agent forRole(String role) {
		try {
			return agents.get(role);
		} catch (ExecutionException e) {
			throw Throwables.propagate(e);
		}
	}
	
	public final String getRole() {return role;}
	
	@Override
	public boolean equals(Object o) {
		if (o==this) return true;
		if (o instanceof Agent) {
			Agent that = (Agent)o;
			return role.equals(that.role);
		} else return false;
	}
	
	@Override
	public int hashCode() {
		return role.hashCode();
	}
	
	@Override
	public String toString() {
		return role;
	}
}
