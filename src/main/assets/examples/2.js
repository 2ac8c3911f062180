/*
따라하기 예제입니다.
"/따라하기 " 뒤에 적은 말을 그대로 답장합니다.
"/따라하기 "는 6글자이므로 substring(6)으로 나머지를 가져옵니다.
*/
function response(room, msg, sender, isGroupChat, replier, ImageDB, packageName) {
    if (msg.indexOf("/따라하기 ") == 0) {
        replier.reply(msg.substring(6));
    }
}
