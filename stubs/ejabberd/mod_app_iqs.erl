%%% Stand-in for the vendor's own XMPP server extensions that the app asks for and stock ejabberd
%%% does not answer (written from the app's requests and parsers in helpers/xmpp/ and their callers):
%%%   qmunicate:muc:disco       rooms the user is owner, admin or member of
%%%   qmunicate:user:disco      registered users the user may add (to a new group, or to a room)
%%%   qmunicate:user:disco:1    owners, admins and members of every room the user is in
%%%   qmunicate:muc:receipts    delivered/read receipts of group messages (set; get summary|details)
%%%   jabber:iq:last            to the user's own bare JID: mod_last's answer plus last_offline (us)
%%% Loaded by stubs/ejabberd/ejabberd.yml, compiled with erlc by stubs/servers.sh.
-module(mod_app_iqs).
-behaviour(gen_mod).

-export([start/2, stop/1, reload/3, depends/2, mod_opt_type/1, mod_options/1, mod_doc/0,
         decode_iq_subel/1, process_muc_disco/1, process_user_disco/1, process_user_disco_1/1,
         process_receipts/1, process_last/1, room_message/3, info_message/3]).

-include("xmpp.hrl").
-include("mod_muc_room.hrl").

-define(Q_MUC_DISCO, <<"qmunicate:muc:disco">>).
-define(Q_USER_DISCO, <<"qmunicate:user:disco">>).
-define(Q_USER_DISCO_1, <<"qmunicate:user:disco:1">>).
-define(Q_RECEIPTS, <<"qmunicate:muc:receipts">>).

%% A group message with a body that passed through a room: {sender user, stanza id}, the room, when
%% (us), and for each owner/admin/member of the room at that time but the sender:
%% none | {<<"D">> | <<"R">>, us}.
-record(app_muc_message, {key, room, time, receipts = #{}}).

start(Host, _Opts) ->
    ejabberd_mnesia:create(?MODULE, app_muc_message,
                           [{disc_copies, [node()]}, {attributes, record_info(fields, app_muc_message)}]),
    ejabberd_hooks:add(muc_filter_message, Host, ?MODULE, info_message, 40),
    ejabberd_hooks:add(muc_filter_message, Host, ?MODULE, room_message, 60),
    [gen_iq_handler:add_iq_handler(ejabberd_local, Host, NS, ?MODULE, F) || {NS, F} <- local_iqs()],
    % Replaces mod_last's handler for users (this module starts after mod_last, see depends/2).
    gen_iq_handler:add_iq_handler(ejabberd_sm, Host, ?NS_LAST, ?MODULE, process_last).

stop(Host) ->
    ejabberd_hooks:delete(muc_filter_message, Host, ?MODULE, info_message, 40),
    ejabberd_hooks:delete(muc_filter_message, Host, ?MODULE, room_message, 60),
    [gen_iq_handler:remove_iq_handler(ejabberd_local, Host, NS) || {NS, _} <- local_iqs()],
    gen_iq_handler:add_iq_handler(ejabberd_sm, Host, ?NS_LAST, mod_last, process_sm_iq).

reload(_Host, _NewOpts, _OldOpts) -> ok.

depends(_Host, _Opts) -> [{mod_muc, hard}, {mod_last, hard}].

mod_opt_type(users_file) -> econf:file().

%% users_file: the users file (username;password;full name;device type), for the display names.
mod_options(_Host) -> [{users_file, undefined}].

mod_doc() -> #{desc => <<"Custom IQs of the app">>}.

local_iqs() ->
    [{?Q_MUC_DISCO, process_muc_disco}, {?Q_USER_DISCO, process_user_disco},
     {?Q_USER_DISCO_1, process_user_disco_1}, {?Q_RECEIPTS, process_receipts}].

% The query elements stay raw XML (the codec knows none of them; for jabber:iq:last see process_last).
decode_iq_subel(El) -> El.

%% get <query xmlns='qmunicate:muc:disco'/> -> <item jid='room@conference.host'/> per room of the user.
process_muc_disco(#iq{type = get, from = From} = IQ) ->
    Me = {From#jid.luser, From#jid.lserver},
    result(IQ, ?Q_MUC_DISCO, [item([{<<"jid">>, jid:encode(jid:make(Name, Service))}])
                               || {Name, Service, Members} <- rooms(From#jid.lserver), lists:member(Me, Members)]);
process_muc_disco(IQ) -> xmpp:make_error(IQ, xmpp:err_not_allowed()).

%% get <query xmlns='qmunicate:user:disco' jid='own full JID | room bare JID'/> ->
%% <item jid='user@host' name='Full Name'/> per registered user who is not the requester, or, for a
%% room the requester is in, who is not yet in that room.
process_user_disco(#iq{type = get, from = From, sub_els = [El]} = IQ) ->
    #jid{luser = LUser, lserver = LServer} = From,
    For = try jid:decode(fxml:get_tag_attr_s(<<"jid">>, El)) catch _:_ -> undefined end,
    Exclude = case For of
                  #jid{luser = Room, lserver = Service} when Room /= <<>> ->
                      case lists:member(Service, gen_mod:get_module_opt_hosts(LServer, mod_muc)) of
                          true -> room_members(Room, Service);
                          false -> [{LUser, LServer}]
                      end;
                  _ -> [{LUser, LServer}]
              end,
    case lists:member({LUser, LServer}, Exclude) of
        true ->
            Names = names(LServer),
            result(IQ, ?Q_USER_DISCO, [item([{<<"jid">>, jid:encode(jid:make(U, LServer))},
                                              {<<"name">>, maps:get(U, Names, U)}])
                                        || {U, _} <- lists:sort(ejabberd_auth:get_users(LServer)),
                                           not lists:member({U, LServer}, Exclude)]);
        false ->
            xmpp:make_error(IQ, xmpp:err_forbidden())
    end;
process_user_disco(IQ) -> xmpp:make_error(IQ, xmpp:err_not_allowed()).

%% get <query xmlns='qmunicate:user:disco:1'/> -> <item jid='user@host'/> per other member of the
%% user's rooms.
process_user_disco_1(#iq{type = get, from = From} = IQ) ->
    Me = {From#jid.luser, From#jid.lserver},
    Members = lists:usort(lists:append([Ms || {_, _, Ms} <- rooms(From#jid.lserver), lists:member(Me, Ms)])),
    result(IQ, ?Q_USER_DISCO_1, [item([{<<"jid">>, jid:encode(jid:make(U, S))}]) || {U, S} <- Members -- [Me]]);
process_user_disco_1(IQ) -> xmpp:make_error(IQ, xmpp:err_not_allowed()).

%% set <query xmlns='qmunicate:muc:receipts'><item id='senderNick/messageId' state='D|R'/>...</query>
%%   records that the requester got (D) or read (R) that group message; empty result.
%% get <query xmlns='qmunicate:muc:receipts' resulttype='summary|details'><item id='messageId'/>...</query>
%%   on the requester's own group messages:
%%   summary -> <item id='messageId' state='R|D|S'/> (R: read by all, D: delivered to all, else S)
%%   details -> <item jid='user@host' state='R|D|S' timestamp='us'/> per member it went to.
process_receipts(#iq{type = set, from = From, sub_els = [El]} = IQ) ->
    Reader = {From#jid.luser, From#jid.lserver},
    Now = erlang:system_time(microsecond),
    {atomic, _} = mnesia:transaction(
                    fun() -> [set_receipt(Item, Reader, Now) || Item <- fxml:get_subtags(El, <<"item">>)] end),
    xmpp:make_iq_result(IQ);
process_receipts(#iq{type = get, from = From, sub_els = [El]} = IQ) ->
    Details = fxml:get_tag_attr_s(<<"resulttype">>, El) == <<"details">>,
    result(IQ, ?Q_RECEIPTS, lists:append([receipt_items(fxml:get_tag_attr_s(<<"id">>, Item), From#jid.luser, Details)
                                           || Item <- fxml:get_subtags(El, <<"item">>)])).

set_receipt(Item, Reader, Now) ->
    State = fxml:get_tag_attr_s(<<"state">>, Item),
    case binary:split(fxml:get_tag_attr_s(<<"id">>, Item), <<"/">>) of
        [Nick, Id] when State == <<"D">>; State == <<"R">> ->
            case mnesia:read(app_muc_message, {jid:nodeprep(Nick), Id}, write) of
                [#app_muc_message{receipts = #{Reader := Old} = Receipts} = Msg] ->
                    case rank(Old) < rank({State, Now}) of
                        true -> mnesia:write(Msg#app_muc_message{receipts = Receipts#{Reader := {State, Now}}});
                        false -> ok
                    end;
                _ -> ok
            end;
        _ -> ok
    end.

receipt_items(Id, Sender, Details) ->
    case mnesia:dirty_read(app_muc_message, {Sender, Id}) of
        [#app_muc_message{time = Time, receipts = Receipts}] when Details ->
            [item([{<<"jid">>, jid:encode(jid:make(U, S))}, {<<"state">>, State},
                   {<<"timestamp">>, integer_to_binary(At)}])
             || {{U, S}, R} <- lists:sort(maps:to_list(Receipts)), {State, At} <- [state_at(R, Time)]];
        [#app_muc_message{receipts = Receipts}] ->
            [item([{<<"id">>, Id}, {<<"state">>, summary([rank(R) || R <- maps:values(Receipts)])}])];
        [] -> []
    end.

rank(none) -> 0;
rank({<<"D">>, _}) -> 1;
rank({<<"R">>, _}) -> 2.

state_at(none, Time) -> {<<"S">>, Time};
state_at(R, _) -> R.

summary([]) -> <<"S">>;
summary(Ranks) -> element(lists:min(Ranks) + 1, {<<"S">>, <<"D">>, <<"R">>}).

%% muc_filter_message hook: notes each group message with a body and an id, the first time it passes.
room_message(#message{id = Id, from = #jid{luser = U, lserver = S}, body = [_ | _]} = Packet,
             #state{jid = Room, affiliations = Affs}, _FromNick) when Id /= <<>>, U /= <<>> ->
    case mnesia:dirty_read(app_muc_message, {U, Id}) of
        [] -> mnesia:dirty_write(#app_muc_message{key = {U, Id}, room = jid:encode(Room),
                                                  time = erlang:system_time(microsecond),
                                                  receipts = maps:from_list([{M, none} || M <- members(Affs), M /= {U, S}])});
        _ -> ok
    end,
    Packet;
room_message(Packet, _State, _FromNick) -> Packet.

%% muc_filter_message hook, before mod_mam's: an info message (ntq:muc:add or ntq:muc:remove, no
%% body) is archived as a message with a body is, so the other members get it with its archive mark.
info_message(#message{} = Packet, _State, _FromNick) ->
    case [El || #xmlel{name = <<"info">>} = El <- xmpp:get_els(Packet),
                lists:member(fxml:get_tag_attr_s(<<"xmlns">>, El), [<<"ntq:muc:add">>, <<"ntq:muc:remove">>])] of
        [] -> Packet;
        _ -> xmpp:append_subtags(Packet, [#hint{type = store}])
    end;
info_message(Packet, _State, _FromNick) -> Packet.

%% get <query xmlns='jabber:iq:last'/> to a user: mod_last's answer; to one's own bare JID with
%% last_offline='us' (when the user last went offline) added to the (empty) query element.
process_last(#iq{from = From, to = To, sub_els = [El]} = IQ) ->
    Res = mod_last:process_sm_iq(IQ#iq{sub_els = [xmpp:decode(El)]}),
    Own = From#jid.luser == To#jid.luser andalso From#jid.lserver == To#jid.lserver,
    case {Res, Own andalso mod_last:get_last_info(To#jid.luser, To#jid.lserver)} of
        {#iq{type = result, sub_els = [Last]}, {ok, Seconds, _Status}} ->
            #xmlel{attrs = Attrs} = Query = xmpp:encode(Last),
            Res#iq{sub_els = [Query#xmlel{attrs = Attrs ++ [{<<"last_offline">>, integer_to_binary(Seconds * 1000000)}]}]};
        _ -> Res
    end.

%% [{Room, Service, [{LUser, LServer} of its owners, admins and members]}] of the host's MUC services.
rooms(Host) ->
    [{Name, Service, members(Affs)}
     || Service <- gen_mod:get_module_opt_hosts(Host, mod_muc),
        {Name, _, Pid} <- mod_muc:get_online_rooms(Service),
        {ok, #state{affiliations = Affs}} <- [mod_muc_room:get_state(Pid)]].

room_members(Room, Service) ->
    case mod_muc:find_online_room(Room, Service) of
        {ok, Pid} ->
            {ok, #state{affiliations = Affs}} = mod_muc_room:get_state(Pid),
            members(Affs);
        error -> []
    end.

members(Affs) ->
    [{U, S} || {{U, S, _}, A} <- maps:to_list(Affs), lists:member(affiliation(A), [owner, admin, member])].

affiliation({A, _Reason}) -> A;
affiliation(A) -> A.

%% username -> full name, from the users file.
names(Host) ->
    case gen_mod:get_module_opt(Host, ?MODULE, users_file) of
        undefined -> #{};
        File ->
            {ok, Data} = file:read_file(File),
            maps:from_list([{jid:nodeprep(U), Name} || Line <- binary:split(Data, [<<"\r\n">>, <<"\n">>], [global]),
                                                       [U, _Password, Name | _] <- [binary:split(Line, <<";">>, [global])]])
    end.

result(IQ, NS, Items) ->
    xmpp:make_iq_result(IQ, #xmlel{name = <<"query">>, attrs = [{<<"xmlns">>, NS}], children = Items}).

item(Attrs) -> #xmlel{name = <<"item">>, attrs = Attrs}.
