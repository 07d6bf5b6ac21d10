/*
 * Runs business-rule computations on dictionary types and caches each result per tenant and role.
 * A call to executeComputationServiceOnTypeBL or executeConsolidationServiceOnTypeBL finds or
 * creates a BRCachedComputationsManager for the context's tenant and role, then runs its compute
 * through KweTenantTypeBuilder.runWithTypeBuilder. compute reads a dictionary timestamp with MQL
 * and clears its cache when that timestamp changes. It then reuses a cached result for the same
 * type, opening ID and inputs, or builds a fact and context through IBuildBRArguments, runs the
 * rule engine and stores the converted outputs. Outputs come back in the second slot of each
 * oBRContextOutputs row, and the method returns the engine code. The static block can publish the
 * class as a JMX MBean that dumps or clears these caches.
 */
package com.lanvebex.iPLMBusinessLogicsOnTypes;

import com.lanvebex.knowledge_impls.KweTenantTypeBuilder;
import com.lanvebex.knowledge_itfs.IKweBRServices;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweDynamicAttributes;
import com.lanvebex.knowledge_itfs.IKweInstance;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The private constructor is called only from the static block, so the single instance is the
 * registered MBean; all cache state is static and shared by every caller.
 */
public final class PLMBusinessLogicsOnTypes implements PLMBusinessLogicsOnTypesMBean{

	/**
	 * All traces go to this named logger at debug level, so the cache dump and per-call traces are
	 * visible only when debug is enabled for it.
	 */
	private static final Logger _log = LoggerFactory.getLogger("CKE_TYPESBL_TRACES");

	/**
	 * Set when CKE_TYPESBL_CACHE_CHECKONLY exists in the environment; in that mode compute never
	 * reuses a cached result, recomputes every time and compares the new value with the stored
	 * one.
	 */
	private static final boolean _check_only;
	/**
	 * Set when ODT_LOG_NAME exists; it turns on the computation counter and makes the timestamp
	 * query also read a UUID-suffixed property.
	 */
	private static final boolean _is_odt;

	/**
	 * Suffix for the extra timestamp property read under ODT; if ADL_ODT_UUID is unset the
	 * property name ends in "_null".
	 */
	private static final String _odt_uuid;
	/**
	 * Counters shared by every manager, keyed by name; only COMPUTATIONS_NUMBER is written,
	 * holding an AtomicInteger.
	 */
	private static final Map<String, Object> _status_for_ODT;
	private static final String sNbComps = "COMPUTATIONS_NUMBER";

	static {
		// Registration runs first and any failure is printed and swallowed, so the static finals
		// below are still assigned and the class stays usable without JMX.
		try {
			// The MBean is published if either the KweCache variable is set or the marker resource
			// is on the classpath.
			boolean useBean = (System.getenv("KweCache") != null);
			if (!useBean) { // try an alternate way
				useBean =  (PLMBusinessLogicsOnTypes.class.getResource("/resources/knowledge/MBean.txt") != null);
			}
			if (useBean) {
				final MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
				final ObjectName aMBeanName = new ObjectName(PLMBusinessLogicsOnTypes.class.getPackage().getName()+":type=PLMBusinessLogicsOnTypesMBean,name=BLTypesCacheManager");
				mBeanServer.registerMBean(new PLMBusinessLogicsOnTypes(), aMBeanName);
				_log.debug("Bean registered");
			}
		} catch (final Exception myE) {
			myE.printStackTrace();
		}

		// Environment values are read once at class load, so changing them later has no effect on
		// a running process.
		_check_only = (System.getenv("CKE_TYPESBL_CACHE_CHECKONLY") != null);
		_is_odt = (System.getenv("ODT_LOG_NAME") != null);    // check if odt is running   
		_odt_uuid = System.getenv("ADL_ODT_UUID");	
		_status_for_ODT = new HashMap<String, Object>();
		brComputationCache = new HashMap<BRPolicyManagerKey, BRCachedComputationsManager>();
	}		

	private PLMBusinessLogicsOnTypes(){}
	
	@Override
	public void dumpAllCaches() {
		// The dump writes only through _log.debug, so this operation produces output only when
		// debug logging is on.
		dump_ForODTOnly();		
	}

	@Override
	public void cleanAllCaches() {
		_log.debug("Cleaning ...");
		// Removes every tenant/role manager under the same lock used for lookup; a call that
		// already holds a manager keeps using it and its map until it returns.
		synchronized (brComputationCache) {
			brComputationCache.clear();
		}		

	}

	
	//
	// HL service on TYPES that minics IKwe services for Instances
	//
	
	public interface IBuildBRArguments {
		IKweInstance buildContext() throws MatrixException;
		void updateFact(IKweInstance iFact);
	}
	
	
	//
	// Cache management mechanism
	//
	private static class BRPolicyManagerKey {
		/**
		 * Key of the per-tenant/role cache; the caller substitutes "" for a null tenant and passes
		 * the role plus "_consolidated" for consolidation, so neither field is null when equals
		 * dereferences them.
		 */
		public final String tenant;
		public final String securityContext;
		public BRPolicyManagerKey(final String iTenant, final String iSecurityContext) {
			tenant = iTenant;
			securityContext = iSecurityContext;
		}
		@Override
		public boolean equals(final Object obj) {
			if ((obj instanceof BRPolicyManagerKey) == false) {
				return false;
			}
			final BRPolicyManagerKey myKey = (BRPolicyManagerKey)obj;
			return securityContext.equals(myKey.securityContext) && tenant.equals(myKey.tenant);
		}
		@Override
		public int hashCode() {
			// Hashing the concatenation keeps equal keys in one bucket; pairs such as ("ab","c")
			// and ("a","bc") collide, but equals still tells them apart.
			return (tenant+securityContext).hashCode();
		}
		@Override
		public String toString() {
			// This string is the sort key when the caches are dumped.
			return tenant+"_"+securityContext;
		}
	}
	private static final Map<BRPolicyManagerKey, BRCachedComputationsManager> brComputationCache;
	

	// result of a computation
	private static abstract class BRComputationResult {
		public BRComputationResult() { }
		public abstract int getHR();
		public abstract Map<String, Object> getOutputs();
		public abstract List getErrors();
		@Override
		public int hashCode() {
			return toString().hashCode();
		}
	}
	private static class BRComputationResultOK extends BRComputationResult {
		/**
		 * Parallel arrays: _argNames[i] names _argValues[i]; both are null when there were no
		 * outputs.
		 */
		private final String[] _argNames;
		private final Object[] _argValues;
		/**
		 * Copies the map entries into arrays so later changes to the caller's map do not alter the
		 * cached result; the value objects themselves are shared.
		 */
		public BRComputationResultOK(final Map<String, Object> iOutputs) {
			final int mySize = iOutputs.size();
			if (mySize > 0) {
				_argNames = new String[mySize];
				_argValues = new Object[mySize];
				int anIndex = 0;
				for (final Map.Entry<String, Object> myArg : iOutputs.entrySet()) {
					_argNames[anIndex] = myArg.getKey();
					_argValues[anIndex] = myArg.getValue();
					++anIndex;
				}
			} else {
				_argNames = null;
				_argValues = null;
			}				
		}
		@Override
		public int getHR() {
			return 0;
		}
		@Override
		public Map<String, Object> getOutputs() {
			// Builds a fresh map on every call, so callers may change it without affecting the
			// cached result.
			final Map<String, Object> myResult = new HashMap<String, Object>();
			if (_argNames != null) {
				for (int i=0; i<_argNames.length; ++i) {
					myResult.put(_argNames[i], _argValues[i]);
				}
			}
			return myResult;
		}
		@Override
		public List getErrors() {
			return null;
		}
		@Override
		public boolean equals(Object obj) {
			if ((obj instanceof BRComputationResultOK) == false) {
				return false;
			}
			// Two OK results are equal when their rendered outputs match, so results from
			// different keys with the same outputs can be merged into one stored instance.
			return obj.toString().equals(toString());
		}
		@Override
		public String toString() {
			// Renders as "OK[" plus the map's own string form, for example OK[{Policy=P1}].
			return "OK["+getOutputs()+"]";
		}	
	}
	private static class BRComputationResultNotOK extends BRComputationResult {
		/**
		 * Non-zero code: -4 or -5 from compute, or the code returned by the rule engine.
		 */
		private final int _hr;
		private final List _errors;
		public BRComputationResultNotOK(final int iHR, final List iErrors) {
			_hr = iHR;
			_errors = iErrors;
		}
		@Override
		public int getHR() {
			return _hr;
		}
		@Override
		public Map<String, Object> getOutputs() {
			return null;
		}
		@Override
		public List getErrors() {
			return _errors;
		}
		@Override
		public boolean equals(Object obj) {
			if ((obj instanceof BRComputationResultNotOK) == false) {
				return false;
			}
			return obj.toString().equals(toString());
		}
		@Override
		public String toString() {
			// Only the code and the error count are rendered, so two failures with the same code
			// and number of errors compare equal even when the messages differ; _errors must be
			// non-null here, and compute always passes a list.
			return "KO["+_hr+"/"+_errors.size()+"]";
		}
	}
	
	// input key for a cached computation of BR
	private static abstract class BRComputationInputKey {
		/**
		 * The only factory for keys; each key it makes carries the opening ID as a field.
		 */
		public static BRComputationInputKey create(final String iTypeName, final String iOpeningID, final Object[][] iInputs) {
			return new BRComputationInputKeySimple(iTypeName, iOpeningID, iInputs);
		}
		/**
		 * Flattens rows {name, value} into one array, for example {{"A",1},{"B",null}} becomes
		 * ["A",1,"B",null]; only the first two columns are read, and a null or empty input gives
		 * null so two such keys compare equal.
		 */
		private BRComputationInputKey(final String iTypeName, final Object[][] iInputs) {
			typeName = iTypeName;
			if ((iInputs == null) || (iInputs.length == 0)) {
				inputs = null;
			} else {
				inputs = new Object[iInputs.length*2];
				for (int i=0; i<iInputs.length; ++i) {
					inputs[i*2] = iInputs[i][0];
					inputs[i*2+1] = iInputs[i][1];
				}
			}
		}
		public final String typeName;
		public final Object[] inputs;
		/**
		 * Supplied by the subclass; it takes part in both equality and hashing.
		 */
		protected abstract String getOpeningID();
		@Override
		public boolean equals(final Object obj) {
			if ((obj instanceof BRComputationInputKey) == false) {
				return false;
			}
			final BRComputationInputKey myObj = (BRComputationInputKey)obj;
			// Rejects early on a different type or opening ID, when only one side has inputs, or
			// when the arrays differ in length; two null arrays pass through the == test.
			if (!myObj.typeName.equals(typeName) || !myObj.getOpeningID().equals(getOpeningID()) || !((myObj.inputs == inputs) || (myObj.inputs != null && inputs != null && myObj.inputs.length == inputs.length))) {
				return false;
			}

		boolean myEqual = true; // be an optimist !
			if (inputs != null) {
				// Even slots hold input names and odd slots hold values, so the step of 2 visits
				// one pair per pass. A value is compared only when the names at the same slot are
				// equal; a pair whose names differ makes the keys unequal.
				for (int i=0; i<inputs.length && myEqual; i+=2) { // step = 2 is intended here !!!!!!!
					myEqual = inputs[i].equals(myObj.inputs[i]);
					if (myEqual) {
						final Object myValue = inputs[i+1];
						final Object myOtherValue = myObj.inputs[i+1];
						if ((myValue == null && myOtherValue != null) || (myValue != null && myOtherValue == null)) {
							myEqual = false;
						} else {
							// When both values are null the == test makes the pair equal.
							myEqual = (myValue == myOtherValue) || myValue.equals(myOtherValue);
						}
					}
				}
			}
			return myEqual;
		}
		@Override
		public String toString() {
			// Renders like [type=T,op=O,inputs=[<A=1><B=null>]], which is also the sort key in the
			// dump.
			final StringBuffer myBuffer = new StringBuffer("[type="+typeName+",op="+getOpeningID()+",inputs=[");
			if (inputs != null) {
				for (int i=0; i<inputs.length; i+=2) {
					myBuffer.append('<').append(inputs[i]).append('=').append(inputs[i+1]).append('>');
				}	
			}
			myBuffer.append("]]");
			return myBuffer.toString();
		}
		@Override
		public int hashCode() {
			// The hash ignores inputs, so every key with the same type and opening ID lands in one
			// bucket and equals separates them by their inputs.
			return (typeName + getOpeningID()).hashCode();
		}
	}
	
	private static class BRComputationInputKeySimple extends BRComputationInputKey {
		private final String _openingID;
		public BRComputationInputKeySimple(final String iTypeName, final String iOpeningID, final Object[][] iInputs) {
			super(iTypeName, iInputs);
			_openingID = iOpeningID;
		}
		@Override
		protected String getOpeningID() {
			return _openingID;
		}
	}
	/**
	 * One manager per tenant/role key. Every compute call locks _map, so calls on one manager run
	 * one at a time; because the lock is reentrant, a rule that calls back into compute on the
	 * same thread re-enters and is caught by _runningComputations.
	 */
	private static class BRCachedComputationsManager {

		private Map<BRComputationInputKey, BRComputationResult> _map;
		/**
		 * Keys being computed in the current outermost call; null whenever no compute is running
		 * on this manager.
		 */
		private Set<BRComputationInputKey> _runningComputations;
		/**
		 * Dictionary timestamp that the cached entries belong to; null until the first computation
		 * with a known timestamp after a reset.
		 */
		private StringBuffer _timestamp;

		public BRCachedComputationsManager() {
			_map = new HashMap<BRComputationInputKey, BRComputationResult>();
			_runningComputations = null;
			_timestamp = null;
		}

		/**
		 * Converts String, Boolean and List (recursively) into rule values; null and any other
		 * type give null, which compute skips when setting inputs. Items are appended at
		 * GetSize()+1 because list positions are 1-based, and an exception while filling leaves a
		 * partly filled list.
		 */
		private IKweValue java2ekl(final Context ctx, final Object o) {
			final IKweValueFactory vf = KweInterfacesServices.getKweValueFactory();
			final IKweDictionary d = KweInterfacesServices.getKweDictionary();
			IKweValue val = null;

			if (o == null)  
				val = null;
			else if(o instanceof String)
				val = vf.createString(ctx, (String)o);
			else if(o instanceof Boolean)
				val = vf.createBoolean(ctx, (Boolean)o);
			else if(o instanceof List){
				val = d.findType(ctx,"List").createNonNullValue(ctx, null);
				try {
					final IKweList l = (IKweList)val.instanceValue();
					final List list = (List)o;
					final Iterator it = list.iterator();
					while(it.hasNext()) {
						final IKweValue value = java2ekl(ctx, it.next());
						l.InsertItem(l.GetSize() + 1, value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				_log.debug("Java object not supported : {} ({})", o, (o != null ? o.getClass() : null));
			}

			return val;
		};

		/**
		 * Reverse conversion for String, Boolean and List; an empty list becomes the shared
		 * immutable Collections.EMPTY_LIST, while other types and any exception, including one
		 * from a null value, give null after the trace is printed.
		 */
		private Object ekl2java(final Context context, final IKweValue val) {

			Object res= null;

			try {

				final IKweType kweType = val.getType();

				if(kweType.isaKindOf("String")) {
					res = val.stringValue();
				} else if(kweType.isaKindOf("Boolean")) {
					res = val.booleanValue();
				} else if(kweType.isaKindOf("List")) {
					final IKweList kweList = (IKweList)val.instanceValue();
					if(kweList.GetSize()> 0) {
						final ArrayList l = new ArrayList();
						// Walks items from 1 to GetSize(), matching the 1-based positions used
						// when inserting.
						for(int i=1; i<=kweList.GetSize(); i++) {
							final IKweValue valI = kweList.GetItem(i);
							final Object resI = ekl2java(context, valI);
							l.add(resI);
						}
						l.trimToSize();
						res = l;
					} else {
						res = Collections.EMPTY_LIST;
					}
				} else {
					_log.debug("EKL object not supported : {} ({})", val, kweType);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			return res;
		}
		/**
		 * Explains a null context in the trace by showing the user and role of the context.
		 */
		private void logContextCreationFailure(final Context ctx) {
			if (_log.isDebugEnabled()) {
				_log.debug("Unable to create Knowledge context !!!!");
				if (ctx != null) {
					_log.debug("M1 context user={}, role={}", ctx.getUser(), ctx.getRole());
				} else {
					_log.debug("M1 context null !?");
				}
			}
		}

		/**
		 * Returns the HR: 0 means each oBRContextOutputs[i][1] holds the output named in
		 * oBRContextOutputs[i][0]. It returns -4 for a recursive call, an unknown type or no
		 * context, -5 when an exception is caught, and otherwise the engine's code. Input rows are
		 * {name, value}.
		 */
		public int compute(Context ctx, String iOpeningID, IBuildBRArguments iBuilder, String iTypeName, Object[][] iBRContextInputs, Object[][] oBRContextOutputs, boolean isConsolidation) {

			BRComputationResult myResult = null;
			// -1 until a path is chosen, then 0 reuse, 1 computed and cached, 2 computed but not
			// cached; only the trace reads it, and -1 produces no trace.
			int cache_status = -1;
			BRComputationInputKey myKey = null; // keep the information for a potential error message

			//------------TIMSTAMP--------------------------
			long myStartTime = System.currentTimeMillis(); // used for trace purpose
			String myTimeStamp = "not computed";
			// Reads the timestamp property of emxPLMDictionaryProgram, plus the UUID-suffixed one
			// under ODT, so a change in either value invalidates the cache; on failure the
			// timestamp stays null, which turns off both reuse and caching for this call.
			try {
				String timeStampName = "DataSetupTimeStamp";		
				if (_is_odt){
					timeStampName += "_"+_odt_uuid;
					myTimeStamp = MqlUtil.mqlCommand(ctx,
							"print prog $1 select $2 $3 dump",
							false,
							new String[]{"emxPLMDictionaryProgram", "property["+"DataSetupTimeStamp"+"].value", "property["+timeStampName+"].value"});
				} else {
					myTimeStamp = MqlUtil.mqlCommand(ctx,
							"print prog $1 select $2 dump",
							false,
							new String[]{"emxPLMDictionaryProgram", "property["+"DataSetupTimeStamp"+"].value"});
				}
			} catch(FrameworkException e) {
				myTimeStamp = "not computed";
				e.printStackTrace();
				_log.debug("TS computation error = {}", e.getMessage());
			}

			if ("not computed".equals(myTimeStamp))
				myTimeStamp  = null;

			//-----------------------------------------

			int myNotCacheableReason = 0;
			// The whole lookup, computation and store happens under this lock, which the dump also
			// takes before reading the map.
			synchronized (_map) {
				try {
					// new version of the dictionary data !!!!
					if (myTimeStamp != null) {
						// A changed timestamp clears the map before lookup, so a result made under
						// older dictionary data is never returned. For example, entries made under
						// T1 are dropped when T2 is read, and _timestamp is reset here and set to
						// T2 further down.
						if ((_timestamp != null) && !myTimeStamp.equals(_timestamp.toString())) { // timestamp changed -> reinitailize !!!
							_log.debug("BRCachedComputationsManager cache invalidated");
							_map.clear();
							_timestamp = null;
						}
					}

					myKey = BRComputationInputKey.create(iTypeName, iOpeningID, iBRContextInputs);

					// do we have already a result
					if (myTimeStamp != null) {
						// Check-only mode skips reuse on purpose, so every call recomputes and the
						// comparison further down can run.
						if ((!_check_only) && _map.containsKey(myKey)) {
							myResult = _map.get(myKey);
							cache_status = 0; //reuse
						}
					}

					// compute result !!!	
					if (myResult == null) {
						boolean allowed2BuildSet = false;
						try {
							// compute only if not in recursion !!!!
							if (_runningComputations == null) {
								allowed2BuildSet = true;
								_runningComputations = new HashSet<BRComputationInputKey>();
							}
							
							if(_is_odt){
								// Counts every computation that actually runs, not cache hits; the
								// counter is published through getStatus_ForODTOnly.
								// The map is shared by all managers, so it is locked on its own.
								synchronized (_status_for_ODT) {
									AtomicInteger cpt = (AtomicInteger) _status_for_ODT.get(sNbComps);
									if(null == cpt){
										// init odt status
										_status_for_ODT.put(sNbComps, new AtomicInteger(1));									
									}else {
										cpt.incrementAndGet();
									}
								}
							}
							
							boolean isCacheable = true;
							// Without a timestamp nothing can be tied to a dictionary version, so
							// the result is not stored.
							if (myTimeStamp == null) {
								isCacheable = false;
							} else {
								if (_timestamp == null) {
									_timestamp = new StringBuffer(myTimeStamp);
									_log.debug("BRCachedComputationsManager cache timestamp = {}", _timestamp.toString());
								}
							}
							// Finding the key already running means the rule engine re-entered
							// compute for the same inputs; returning -4 stops the recursion, and
							// that result is not cached.
							if (_runningComputations.contains(myKey)) { // already running computations !!!
								myResult = new BRComputationResultNotOK(-4, Collections.EMPTY_LIST);
								isCacheable = false;
								myNotCacheableReason = 1;
							} else {
								_runningComputations.add(myKey);

								final IKweValueFactory vf = KweInterfacesServices.getKweValueFactory();
								final IKweDictionary d = KweInterfacesServices.getKweDictionary();
								IKweType myType = d.findType(ctx, iTypeName);
							

								// An unknown type gives -4, but isCacheable keeps its value from
								// above, so when a timestamp is known this failure is stored like
								// a result.
								if (myType == null) {
									myResult = new BRComputationResultNotOK(-4, Collections.EMPTY_LIST);
								} else {

									//build the context for BR engine based on dataSetup context
									IKweInstance myFact = vf.createInstanceFromType(ctx, myType, null);
									iBuilder.updateFact(myFact); // update myFact with interested values of the iBuilder
									
									final IKweInstance myContext = iBuilder.buildContext();

									int hr = -5;
									final StringBuffer myResultStringRepresentation = new StringBuffer("[");
									// Starts false and is written into the context as the
									// DoNotCache attribute; a rule may set it to true, and it is
									// read back after execution.
									boolean doNotCache = false;
									if (myContext != null) {
										
										// set input parameters !!!			
										for (int i=0; i<iBRContextInputs.length; ++i) {
											final Object[] anInput = iBRContextInputs[i];
											myResultStringRepresentation.append('<').append(anInput[0]).append(',').append(anInput[1]).append('>');
											final IKweValue val = java2ekl(ctx, anInput[1]);
											if(val != null)
												if (myContext.setValue(ctx, (String)anInput[0], val) != 0) {	
													_log.debug("Unable to set attribute '{}' on context", anInput[0]);
												}		
										}
										myResultStringRepresentation.append(']');
										// add attribute DoNotCache
										((IKweDynamicAttributes)myContext).addAttribute("DoNotCache", d.findType(ctx, "Boolean"));
										// set NoDoCache value
										myContext.setValue(ctx, "DoNotCache", vf.createBoolean(ctx, doNotCache));

										// The engine calls the accumulator once per matching
										// instance. Each output slot collects values in a HashSet,
										// with list values flattened, so duplicates merge:
										// instance one giving [a,b] and instance two giving b
										// leave {a,b}. On success each set becomes an ArrayList
										// and a slot never filled becomes an empty list.
										if(isConsolidation){
											// accumulator (to collect Values for name specified in contextOutputs)
											IKweBRServices.IAccumulator lAccumulator = new IKweBRServices.IAccumulator(){ 
												@Override
												public void accept(IKweInstance iInst) {
													for (int i=0; i<oBRContextOutputs.length; ++i) {
														final Object[] anOutput = oBRContextOutputs[i];
														final String outputName = (String)anOutput[0];
														final IKweValue outputValue = iInst.getValue(ctx, outputName);
														if(anOutput[1]== null)
															anOutput[1] = new HashSet();
														Object val = ekl2java(ctx, outputValue);
														if(val instanceof List){
															((Set)anOutput[1]).addAll((List)val);
														}
														else
															((Set)anOutput[1]).add(val);
														_log.debug("Accumulation {} -> {}", outputName, val);
													}
												}};
												// execute consolidation BR
												hr = KweInterfacesServices.getBRServicesWithCacheForCtx(ctx).executeConsolidationService(ctx, iOpeningID, myFact, myContext, lAccumulator);
												if(hr == 0){
													// build results for the list : transform Set in List											
													for (int i=0; i<oBRContextOutputs.length; ++i) {
														final Object[] anOutput = oBRContextOutputs[i];
														if(anOutput[1]== null)
															anOutput[1] = new ArrayList();
														else
															anOutput[1] = new ArrayList((Set)anOutput[1]);
													}
												}
										}else{
											// execute BR in normal mode
											hr = KweInterfacesServices.getBRServicesWithCacheForCtx(ctx).executeComputationService(ctx, iOpeningID, myFact, myContext);
											// In normal mode each named output is read back from
											// the context after the rules ran and converted to
											// Java.
											if(hr == 0){
												// build results for the list ; might be empty !
												for (int i=0; i<oBRContextOutputs.length; ++i) {
													final Object[] anOutput = oBRContextOutputs[i];
													IKweValue myOutput = myContext.getValue(ctx, (String)anOutput[0]);
													myResultStringRepresentation.append('<').append(anOutput[0]).append(',').append(myOutput.asString()).append('>');
													anOutput[1] = ekl2java(ctx, myOutput);
												}
											}
										}
										// Read after execution so a rule can ask that this result
										// not be stored; an exception here leaves the flag false.
										try {
											doNotCache = myContext.getValue(ctx, "DoNotCache").booleanValue();
										} catch (Exception myE) {
											myE.printStackTrace();
										}
									} else {
										// no BR context could be built
										hr = -4;
										isCacheable = false;
										myNotCacheableReason = 3;
										logContextCreationFailure(ctx);
									}
									if (hr != 0) {
										// Errors come from the engine's last error message; an
										// empty list is replaced by the shared empty list.
										final List iKweErrors = KweInterfacesServices.getBRServices().getLastErrorMessage().getErrors();
										myResult = new BRComputationResultNotOK(hr, iKweErrors.isEmpty() ? Collections.EMPTY_LIST : iKweErrors);
									} else { 
										myResultStringRepresentation.append('[');
										if (doNotCache) {
											myResultStringRepresentation.append("<DoNotCache>");
										}
										for (int i=0; i<oBRContextOutputs.length; ++i) {
											final Object[] anOutput = oBRContextOutputs[i];
											if(null != anOutput[1] && anOutput[1] instanceof List){
												myResultStringRepresentation.append('<').append(anOutput[0]).append(',').append(anOutput[1].toString()).append('>');
											}else {
												myResultStringRepresentation.append('<').append(anOutput[0]).append(',').append(anOutput[1]).append('>');
											}

										}
										myResultStringRepresentation.append(']');
										// Outputs are collected by name into the OK result; if two
										// rows share a name, the later row's value wins.
										final Map<String, Object> myOutputs = new HashMap<String, Object>();

										if (doNotCache) {
											isCacheable = false;
											myNotCacheableReason = 2;
										}
										for (int i=0; i<oBRContextOutputs.length; ++i) {
											final Object[] anOutput = oBRContextOutputs[i];
											myOutputs.put((String)anOutput[0], anOutput[1]);
										}
										myResult = new BRComputationResultOK(myOutputs);

									}
								}
							}
							// cache entry
							if (isCacheable) {
								cache_status = 1; // compute and cache
								if (!_check_only) {
									// Scans stored results for an equal one and stores that
									// instance instead, so identical outcomes under different keys
									// share memory; the scan grows with the map size.
									for (final BRComputationResult aResult : _map.values()) {
										if (aResult.equals(myResult)) { // save memory if possible !
											myResult = aResult;
											break;
										}
									}
									_map.put(myKey, myResult); // replace if necessary
								} else if (!_map.containsKey(myKey)) {
									_map.put(myKey, myResult);
								}
							} else {
								cache_status = 2; // compute but not cache
							}
						} finally {
							// The set is cleared even when an exception escapes, so the next
							// top-level call starts with no running keys.
							if (allowed2BuildSet) {
								_runningComputations.clear();
								_runningComputations = null;
							}
						}
					} // else reuing value from cache, no need to call BR engine
					// update oBRContextOutputs that is used to return values
					if (myResult.getHR() == 0) {
						for (int i=0; i<oBRContextOutputs.length; ++i) {
							final Object[] anOutput = oBRContextOutputs[i];
							final String outputName = (String)anOutput[0];
							final Object out = myResult.getOutputs().get(outputName);
							anOutput[1] = out;
						}
					}

					if (_check_only) {
						_log.debug("BRCachedComputationsManager CHECK ONLY mode");
						final BRComputationResult aCachedResult = _map.get(myKey);
						// Only a different stored instance is compared; when the stored value is
						// the one just computed, nothing is printed.
						if (aCachedResult != null) {
							if (aCachedResult != myResult) {
								if (!aCachedResult.equals(myResult)) {
									System.out.println("****************** Cache Value Problem (calc="+myResult+", cache="+aCachedResult+" *****************");
								} else {
									System.out.println("****************** Cache Value OK *****************");
								}
							}
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
					if (myResult == null)
						myResult = new BRComputationResultNotOK(-5, Collections.EMPTY_LIST);
				}
			}

			//TRACES
			if (_log.isDebugEnabled()){
				String mode = null;
				switch (cache_status) {
				case 0:
					mode = "cache reuse";
					break;
				case 1:
					mode = "cache compute";
					break;
				case 2:
					switch (myNotCacheableReason) {
					case 1:
						mode =  "(LOOP) compute";
						break;
					case 2:
						mode = "(DoNotCache) compute";
						break;
					case 3:
						mode = "(No BR ctx) compute";
						break;
					default:
						mode = "(not cached) cache compute";
						break;
					}
					break;
				default:
				}
				// Nothing is traced when cache_status is still -1, which happens when an exception
				// occurred before a path was chosen.
				if (mode != null) {
					final long myTotalTime = System.currentTimeMillis() - myStartTime;
					_log.debug("(TS = {}) "+ mode +" {", myTimeStamp);
					_log.debug("  key  =  {}", myKey);
					_log.debug("  value={}", myResult);
					_log.debug("} ({} ms)", myTotalTime);
				}
			}

			// When the key, a builder call or an output fails, the broad catch above sets -5.
			return myResult.getHR();
		}

		@Override
		public String toString() {
			// Shows every cached key with its result, using the key and result string forms.
			return _map.toString();
		}			
	}


	// low level API : execute BR on types to compute some output parameters
	public static int executeComputationServiceOnTypeBL(final Context ctx, final IBuildBRArguments iBuilder, String iOpeningID, String iTypeName, Object[][] iBRContextInputs, Object[][] oBRContextOutputs) {
		return _executeRuleServiceOnTypeBL(ctx, iBuilder, iOpeningID, iTypeName, iBRContextInputs, oBRContextOutputs, false);
	}
	/**
	 * Consolidation mode uses a separate manager per role through the "_consolidated" suffix, so
	 * its results never mix with normal-mode results for the same inputs.
	 */
	public static int executeConsolidationServiceOnTypeBL(final Context ctx, final IBuildBRArguments iBuilder, String iOpeningID, String iTypeName, Object[][] iBRContextInputs, Object[][] oBRContextOutputs) {
		return _executeRuleServiceOnTypeBL(ctx, iBuilder, iOpeningID, iTypeName, iBRContextInputs, oBRContextOutputs, true);
	}


	private static int _executeRuleServiceOnTypeBL(Context ctx, IBuildBRArguments iBuilder, String iOpeningID, String iTypeName, Object[][] iBRContextInputs, Object[][] oBRContextOutputs, boolean isConsolidation ) {

		// Holder through which the anonymous Runnable hands the HR back; it is read once
		// runWithTypeBuilder returns.
		final AtomicInteger ret = new AtomicInteger(0);		
		final String tenant = ctx.getTenant();
		// A null tenant becomes "" because BRPolicyManagerKey.equals dereferences it; for example,
		// tenant T1, role R in consolidation gives the key T1_R_consolidated.
		final BRPolicyManagerKey key = new BRPolicyManagerKey((tenant == null) ? "" : tenant, ctx.getRole()+(isConsolidation?"_consolidated":""));
		BRCachedComputationsManager aCache = null;
		// Get-or-create under the map lock, so concurrent callers with the same key share one
		// manager and one cache.
		synchronized (brComputationCache) {
			if (brComputationCache.containsKey(key)) {
				aCache = brComputationCache.get(key);
			} else {
				aCache = new BRCachedComputationsManager();
				brComputationCache.put(key, aCache);
			}
		}		
		final BRCachedComputationsManager myCache = aCache; // for inner class usage
		
		KweTenantTypeBuilder.runWithTypeBuilder(KweTenantTypeBuilderCore.class.getName(), ctx, new Runnable(){
			@Override
			public void run() {
				int myHR = myCache.compute(ctx, iOpeningID, iBuilder, iTypeName, iBRContextInputs, oBRContextOutputs, isConsolidation);
				ret.set(myHR);
			}
		});

		return ret.get();			
	}	


	/**
	 * Read-only view of the live map: the AtomicInteger inside keeps changing, and
	 * COMPUTATIONS_NUMBER appears only after the first computation runs under ODT.
	 */
	public static Map<String, Object> getStatus_ForODTOnly() {		
		return Collections.unmodifiableMap(_status_for_ODT);
	}


	// for test and agglo purpose, invalidate BL on type cache
	public static boolean invalidateBLcache_ForODTOnly(final Context ctx) throws Exception {
		// Frame 0 is getStackTrace and frame 1 is this method, so frame 2 is the direct caller;
		// only the named test method may invalidate, and every other caller gets an exception.
		if (Thread.currentThread().getStackTrace()!=null
				&& Thread.currentThread().getStackTrace().length>=2
				&&
				(
						Thread.currentThread().getStackTrace()[2].getClassName().equals("com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryTest")
						&&
						Thread.currentThread().getStackTrace()[2].getMethodName().equals("testComputeNewPolicyToUse2")
						)
				) {

			return KweInterfacesServices.invalidateBLcache(ctx);

		} else {
			throw new Exception("Usage not allowed");
		}
	}


	/**
	 * Logs each tenant/role manager in key order with its number of distinct results, then its
	 * entries in key order; distinct results are counted through the results' string-based
	 * equality.
	 */
	public static void dump_ForODTOnly() {
		_log.debug(">> BL Types cache");
		// Entries are copied under their lock and sorted by key string so the dump order stays
		// stable; each lock is released before the next is taken.
		final List<Map.Entry<BRPolicyManagerKey, BRCachedComputationsManager>> myEntries;
		synchronized (brComputationCache) {
			myEntries = new ArrayList(brComputationCache.entrySet());
		}
		Collections.sort(myEntries, new Comparator<Map.Entry<BRPolicyManagerKey, BRCachedComputationsManager>>() {
			@Override
			public int compare(final Map.Entry<BRPolicyManagerKey, BRCachedComputationsManager> s1, final Map.Entry<BRPolicyManagerKey, BRCachedComputationsManager> s2) {
				return s1.getKey().toString().compareTo(s2.getKey().toString());
			}
		});
		for (final Map.Entry<BRPolicyManagerKey, BRCachedComputationsManager> myEntry : myEntries) {
			final BRCachedComputationsManager aCache = myEntry.getValue();
			final List<Map.Entry<BRComputationInputKey, BRComputationResult>> myResultEntries;
			synchronized (aCache._map) {
				// A count lower than the number of entries shows results shared between keys by
				// the store step in compute.
				_log.debug("  {} (nb res. diff. = {})", myEntry.getKey(), (new HashSet<BRComputationResult>(aCache._map.values())).size());
				myResultEntries = new ArrayList(aCache._map.entrySet());
			}
			Collections.sort(myResultEntries, new Comparator<Map.Entry<BRComputationInputKey, BRComputationResult>>() {
				@Override
				public int compare(final Map.Entry<BRComputationInputKey, BRComputationResult> s1, final Map.Entry<BRComputationInputKey, BRComputationResult> s2) {
					return s1.getKey().toString().compareTo(s2.getKey().toString());
				}
			});
			for (final Map.Entry<BRComputationInputKey, BRComputationResult> myResultEntry : myResultEntries) {
				_log.debug("    {} : {}", myResultEntry.getKey(), myResultEntry.getValue());
			}
		}
		_log.debug("<< BL Types cache");
	}
}
